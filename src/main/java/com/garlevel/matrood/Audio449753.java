package com.garlevel.matrood;

/**
 * The audio screen of Audio456589 under the name that its own callback classes (Audio449753$16 to
 * $19) are written for.
 */
public class Audio449753 extends Audio456589 {
}
