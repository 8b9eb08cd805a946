/* Stand-in for AndEngine's VertexBufferObjectManager: nothing is drawn, so it holds no buffers; it is handed to the entities as in AndEngine. */
package org.andengine.opengl.vbo;

public class VertexBufferObjectManager {
}
