package com.RalsaRio.tapright.utils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.math.Vector3;

/**
 * One box of a batched mesh built with MeshPartBuilder.box: box number index, whose 24 vertices
 * follow those of the boxes before it. It keeps its centre and colour and writes them into the
 * mesh's vertex array on update.
 */
public class Cube {
	private static final int VERTICES = 24;

	private final Vector3 position = new Vector3();
	private final Color color = new Color(Color.WHITE);
	// This box's corners relative to its centre, three floats per vertex.
	private final float[] corners = new float[VERTICES * 3];
	private final int offset, stride, positionOffset, colorOffset;

	/**
	 * width, height and depth are the sizes the box was built with; the vertex array must still
	 * hold the boxes as built, centred on the origin.
	 */
	public Cube(float x, float y, float z, float width, float height, float depth, int index,
			VertexAttributes attributes, float[] vertices) {
		stride = attributes.vertexSize / 4;
		offset = index * VERTICES * stride;
		positionOffset = attributes.getOffset(Usage.Position);
		colorOffset = attributes.findByUsage(Usage.ColorUnpacked) == null ? -1 : attributes.getOffset(Usage.ColorUnpacked);
		float[] half = { width / 2, height / 2, depth / 2 };
		for (int v = 0; v < VERTICES; v++) {
			for (int c = 0; c < 3; c++) {
				corners[v * 3 + c] = Math.signum(vertices[offset + v * stride + positionOffset + c]) * half[c];
			}
		}
		position.set(x, y, z);
	}

	public void translateTo(float x, float y, float z) {
		position.set(x, y, z);
	}

	/** The box's centre. */
	public Vector3 getPosition() {
		return position;
	}

	public void setColor(Color color) {
		this.color.set(color);
	}

	public Color getColor() {
		return color;
	}

	/** Writes this box's 24 vertex positions and its colour into its own place of vertices. */
	public void update(float[] vertices) {
		for (int v = 0; v < VERTICES; v++) {
			int at = offset + v * stride;
			vertices[at + positionOffset] = position.x + corners[v * 3];
			vertices[at + positionOffset + 1] = position.y + corners[v * 3 + 1];
			vertices[at + positionOffset + 2] = position.z + corners[v * 3 + 2];
			if (colorOffset >= 0) {
				vertices[at + colorOffset] = color.r;
				vertices[at + colorOffset + 1] = color.g;
				vertices[at + colorOffset + 2] = color.b;
				vertices[at + colorOffset + 3] = color.a;
			}
		}
	}
}
