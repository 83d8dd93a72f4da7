package com.jalvorio.meteorblaster;

/**
 * A falling meteor: its top-left corner and the pixels it moves each update.
 */
class Meteor {
    float posX, posY;
    float XChange, YChange;
}
