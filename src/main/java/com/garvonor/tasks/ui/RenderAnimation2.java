/*
 * Pairs two animations for x and y, both starting at 0 and sharing one callback.
 */
package com.garvonor.tasks.ui;

public class RenderAnimation2 {
	public RenderAnimation x, y;
	public RenderAnimation2(RenderAnimation.RendererCallback cb) {
		x = new RenderAnimation(cb, 0, 0, 0);
		y = new RenderAnimation(cb, 0, 0, 0);
	}
}
