package com.garlevel.matrood;

/**
 * The audio screen of Audio452923 under the name that its own callback classes (Audio452940$16 to
 * $19) are written for.
 */
public class Audio452940 extends Audio452923 {
}
