/*
 * Positions of the scale and translate entries in a row-major nine-element array holding a 3x3
 * matrix.
 */
package com.seltaren.universal.helpers.screencapture.graphics;

public abstract class MatrixUtils
{
    public static final int MATRIX_NUM_ELEMENTS = 9;
    public static final int MATRIX_SCALE_X_INDEX = 0;
    public static final int MATRIX_SCALE_Y_INDEX = 4;
    public static final int MATRIX_TRANSLATE_X_INDEX = 2;
    public static final int MATRIX_TRANSLATE_Y_INDEX = 5;
}
