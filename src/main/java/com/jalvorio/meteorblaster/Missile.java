package com.jalvorio.meteorblaster;

/**
 * A missile flying up from the plane; speed is the pixels it rises each update, about a screen
 * height a second at 60 updates a second.
 */
class Missile {
    float posX, posY;
    float speed = 32;
}
