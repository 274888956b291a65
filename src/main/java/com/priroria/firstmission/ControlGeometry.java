/*
 * Geometry for circular on-screen controls: clamping a center along one axis and testing whether a
 * point hits a control.
 */
package com.priroria.firstmission;

final class ControlGeometry {
    /**
     * With edge 0.9, available 1000, radius 50 and no insets, the center is 900, inside the bounds
     * 50 to 950.
     */
    static float center(float edge,float available,float radius,int start,int end){float min=Math.min(available/2f,radius+Math.max(0,start));return Math.max(min,Math.min(Math.max(min,available-Math.max(0,end)-radius),edge*available));}
    static boolean contains(float px,float py,float cx,float cy,float radius){float dx=px-cx,dy=py-cy;return dx*dx+dy*dy<=radius*radius;}
}
