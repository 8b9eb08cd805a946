/* Stand-in for AndEngine's Transformation: keeps its model (a 2D affine transformation), draws nothing. */
package org.andengine.util.adt.transformation;

public class Transformation {
	private float a = 1, b, c, d = 1, tx, ty;

	public Transformation setToIdentity() {
		this.a = 1;
		this.b = 0;
		this.c = 0;
		this.d = 1;
		this.tx = 0;
		this.ty = 0;
		return this;
	}

	public Transformation postTranslate(final float pX, final float pY) {
		this.tx += pX;
		this.ty += pY;
		return this;
	}

	public Transformation postScale(final float pScaleX, final float pScaleY) {
		this.a *= pScaleX;
		this.b *= pScaleY;
		this.c *= pScaleX;
		this.d *= pScaleY;
		this.tx *= pScaleX;
		this.ty *= pScaleY;
		return this;
	}

	public Transformation postRotate(final float pAngle) {
		final double rad = Math.toRadians(pAngle);
		final float sin = (float) Math.sin(rad);
		final float cos = (float) Math.cos(rad);
		return this.postConcat(cos, sin, -sin, cos, 0, 0);
	}

	public Transformation postConcat(final Transformation pTransformation) {
		return this.postConcat(pTransformation.a, pTransformation.b, pTransformation.c, pTransformation.d, pTransformation.tx, pTransformation.ty);
	}

	private Transformation postConcat(final float pA, final float pB, final float pC, final float pD, final float pTX, final float pTY) {
		final float a0 = this.a, b0 = this.b, c0 = this.c, d0 = this.d, tx0 = this.tx, ty0 = this.ty;
		this.a = a0 * pA + b0 * pC;
		this.b = a0 * pB + b0 * pD;
		this.c = c0 * pA + d0 * pC;
		this.d = c0 * pB + d0 * pD;
		this.tx = tx0 * pA + ty0 * pC + pTX;
		this.ty = tx0 * pB + ty0 * pD + pTY;
		return this;
	}

	public Transformation invert() {
		final float det = this.a * this.d - this.b * this.c;
		final float a0 = this.a, b0 = this.b, c0 = this.c, d0 = this.d, tx0 = this.tx, ty0 = this.ty;
		this.a = d0 / det;
		this.b = -b0 / det;
		this.c = -c0 / det;
		this.d = a0 / det;
		this.tx = (c0 * ty0 - d0 * tx0) / det;
		this.ty = (b0 * tx0 - a0 * ty0) / det;
		return this;
	}

	/** Transforms the (x, y) pairs of the array in place. */
	public void transform(final float[] pVertices) {
		for (int i = 0; i + 1 < pVertices.length; i += 2) {
			final float x = pVertices[i], y = pVertices[i + 1];
			pVertices[i] = x * this.a + y * this.c + this.tx;
			pVertices[i + 1] = x * this.b + y * this.d + this.ty;
		}
	}
}
