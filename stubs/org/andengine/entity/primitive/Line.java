/* Stand-in for AndEngine's Line: keeps its model (two end points and a line width), draws nothing. */
package org.andengine.entity.primitive;

import org.andengine.entity.shape.Shape;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Line extends Shape {
	private float mLineWidth;

	public Line(final float pX1, final float pY1, final float pX2, final float pY2, final float pLineWidth, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX1, pY1, pX2 - pX1, pY2 - pY1, pVertexBufferObjectManager);
		this.mLineWidth = pLineWidth;
	}

	public float getLineWidth() {
		return this.mLineWidth;
	}
}
