package com.jalvorio.meteorblaster;

/**
 * Where a destroyed meteor's blast is drawn, for one frame.
 */
class Blast {
    float posX, posY;
}
