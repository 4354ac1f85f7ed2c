package com.seltaren.universal.ui.helpers;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves two caller-owned matrices from their starting values toward the end values. The
 * Transformation passed in is left unchanged.
 */
public class TensileAnimation extends Animation{
    private static final int MATRIX_NUM_ELEMENTS = 9;
    
	private Matrix _scaleMatrix;
	private Matrix _translateMatrix;	
	
	private float[] _tempMatrixValues = new float[MATRIX_NUM_ELEMENTS];
	private float[] _beginScaleValues = new float[MATRIX_NUM_ELEMENTS];
	private float[] _endScaleValues = new float[MATRIX_NUM_ELEMENTS];
	private float[] _beginTranslateValues = new float[MATRIX_NUM_ELEMENTS];
	private float[] _endTranslateValues = new float[MATRIX_NUM_ELEMENTS];	

    /**

     * Initializes a TensileAnimation with the begin and end states.

     * 

     * @param scaleMatrix The initial matrix used to scale the movie. Will be modified by this animation.

     * @param translateMatrix The initial matrix used to translate the movie. Will be modified by this animation.

     * @param endScaleMatrix The final matrix to be applied. Animation will continue until this scale is reached.

     * @param endTranslateMatrix The final matrix to be applied. Animation will continue until this translation is reached.

     */
    public TensileAnimation(Matrix scaleMatrix, Matrix translateMatrix, Matrix endScaleMatrix, Matrix endTranslateMatrix ){
    	_scaleMatrix = scaleMatrix;
    	_translateMatrix = translateMatrix;
    	
    	// Start values are copied now, so changes made to the matrices before the animation starts
    	// are overwritten on the first frame.
    	_scaleMatrix.getValues(_beginScaleValues);
    	endScaleMatrix.getValues(_endScaleValues);
    	_translateMatrix.getValues(_beginTranslateValues);
    	endTranslateMatrix.getValues(_endTranslateValues);
    }
    
    @Override
	protected void applyTransformation( float interpolatedTime, Transformation transformation) {
    	
		// Reads the current matrix first, so skew and perspective entries keep their values; only
		// scale changes.
		_scaleMatrix.getValues(_tempMatrixValues);
		
		
		// Compute the scale between the begin and end matrices.
		_tempMatrixValues[Matrix.MSCALE_X] = _beginScaleValues[Matrix.MSCALE_X] + ((_endScaleValues[Matrix.MSCALE_X] - _beginScaleValues[Matrix.MSCALE_X]) * interpolatedTime);
		_tempMatrixValues[Matrix.MSCALE_Y] = _beginScaleValues[Matrix.MSCALE_Y] + ((_endScaleValues[Matrix.MSCALE_Y] - _beginScaleValues[Matrix.MSCALE_Y]) * interpolatedTime);
		_scaleMatrix.setValues(_tempMatrixValues);
		
		_translateMatrix.getValues(_tempMatrixValues);
		// Only the translation entries are interpolated; other entries of the translate matrix are
		// kept.
		_tempMatrixValues[Matrix.MTRANS_X] = _beginTranslateValues[Matrix.MTRANS_X] + ((_endTranslateValues[Matrix.MTRANS_X] - _beginTranslateValues[Matrix.MTRANS_X]) * interpolatedTime);
		_tempMatrixValues[Matrix.MTRANS_Y] = _beginTranslateValues[Matrix.MTRANS_Y] + ((_endTranslateValues[Matrix.MTRANS_Y] - _beginTranslateValues[Matrix.MTRANS_Y]) * interpolatedTime);		
		_translateMatrix.setValues(_tempMatrixValues);
    }

    @Override

    public boolean willChangeTransformationMatrix() {

            // The result is written to the caller's matrices, not to the Transformation, so no
            // change is reported here.
            return false;

    }

    @Override

    public boolean willChangeBounds() {

            return false;

    }

}
