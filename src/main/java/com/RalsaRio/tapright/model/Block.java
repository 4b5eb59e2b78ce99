/*
 * Holds a block's position and type code, both changed in place by setInfo and changeColor; the
 * constructor keeps the given Vector2 itself, so setInfo also moves the caller's vector.
 */
package com.RalsaRio.tapright.model;

import com.badlogic.gdx.math.Vector2;

public class Block {
	
	public static int TYPE_WHITE	= 1;
	public static int TYPE_YELLOW = 2;
	public static int TYPE_GREEN = 3;
	public static int TYPE_CYAN = 4;
	public static int TYPE_RED = 5;
	
	public Vector2 position;
	public int m_type;

	public Block(Vector2 pos, int type)
	{	
		this.position = pos;
		this.m_type = type;
	}
	
	public void setInfo(float pos_x, float pos_y, int type)
	{
		position.x   = pos_x;
		position.y   = pos_y; 
		m_type       = type;
	}
	
	public void changeColor(int type) {
		m_type = type;
	}

}
