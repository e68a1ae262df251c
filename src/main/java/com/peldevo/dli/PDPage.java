/*
 * Page queries go straight to PDJNI with this handle. The two draw calls accept ASMatrixI and
 * ASRectI so callers may use fixed or real types: drawing to a file always passes fixed values,
 * converting real ones, while drawing to memory keeps the types and picks the real or fixed PDJNI
 * call.
 */
package com.peldevo.dli;

import com.peldevo.dli.support.ASAtom;

/**
 * Handle to a page of a PDF document. The drawing calls take the fixed or the real matrix and
 * rectangles and pick the matching library call.
 */
public class PDPage extends OpaquePointer {
    public PDPage(byte[] val) {
        super(val);
    }

    public void getCropBox(ASFixedRectHolder box) throws PDFLException {
        PDJNI.PDPageGetCropBox(this, box);
    }

    public void getMediaBox(ASFixedRectHolder box) throws PDFLException {
        PDJNI.PDPageGetMediaBox(this, box);
    }

    public int getRotate() throws PDFLException {
        return PDJNI.PDPageGetRotate(this);
    }

    public void release() throws PDFLException {
        PDJNI.PDPageRelease(this);
    }

    /**
     * Passes only the mode, not this page, to PDJNI; endDrawPage likewise passes nothing.
     */
    public void beginDrawPage(int mode) {
        PDJNI.beginDrawPage(mode);
    }

    public void endDrawPage() {
        PDJNI.endDrawPage();
    }

    public void drawContentsToFile(Object clientData, int flags, ASMatrixI matrix, double xScale, int rotation,
                                   ASAtom backgroundColor, int outputColorantSpace, int interpolationQuality,
                                   ASRectI clipRect, Object clientDisplayData, String fileName,
                                   CancelProc cancelProc, Object clientCancelData) throws PDFLException {
        // Real matrices and rectangles are turned into fixed ones first; fixed ones and null go
        // through as they are.
        PDJNI.PDPageDrawContentsToFile(clientData, this, flags, toFixed(matrix), xScale, rotation, backgroundColor,
                outputColorantSpace, interpolationQuality, toFixed(clipRect), clientDisplayData, fileName,
                cancelProc, clientCancelData);
    }

    public int drawContentsToMemory(int flags, ASMatrixI matrix, ASFixedRect pageBox, int outputColorantSpace,
                                    ASAtom clipColorant, int interpolationQuality, int maxPlanarResolution,
                                    ASRectI clipRect, ASRectI outputRect, byte[] buffer, int bufferSize,
                                    CancelProc cancelProc, Object clientCancelData) throws PDFLException {
        // The choice rests on the matrix alone: with an ASRealMatrix both clipRect and outputRect
        // must be ASRealRect or null, and otherwise ASFixedRect or null, or the cast throws
        // ClassCastException.
        if (matrix instanceof ASRealMatrix) {
            return PDJNI.PDPageDrawContentsToMemoryReal(this, flags, (ASRealMatrix) matrix, pageBox,
                    outputColorantSpace, clipColorant, interpolationQuality, maxPlanarResolution,
                    (ASRealRect) clipRect, (ASRealRect) outputRect, buffer, bufferSize, cancelProc, clientCancelData);
        }
        return PDJNI.PDPageDrawContentsToMemory(this, flags, (ASFixedMatrix) matrix, pageBox, outputColorantSpace,
                clipColorant, interpolationQuality, maxPlanarResolution, (ASFixedRect) clipRect,
                (ASFixedRect) outputRect, buffer, bufferSize, cancelProc, clientCancelData);
    }

    /**
     * Copies the six entries of a real matrix into a new ASFixedMatrix; any other value, null
     * included, is cast and returned.
     */
    private static ASFixedMatrix toFixed(ASMatrixI matrix) {
        if (!(matrix instanceof ASRealMatrix)) {
            return (ASFixedMatrix) matrix;
        }
        ASRealMatrix real = (ASRealMatrix) matrix;
        ASFixedMatrix fixed = new ASFixedMatrix();
        fixed.setA(real.a);
        fixed.setB(real.b);
        fixed.setC(real.c);
        fixed.setD(real.d);
        fixed.setTX(real.tx);
        fixed.setTY(real.ty);
        return fixed;
    }

    /**
     * Does the same for rectangles: a real rectangle's four edges are copied one by one, anything
     * else is cast and returned.
     */
    private static ASFixedRect toFixed(ASRectI rect) {
        if (!(rect instanceof ASRealRect)) {
            return (ASFixedRect) rect;
        }
        ASRealRect real = (ASRealRect) rect;
        ASFixedRect fixed = new ASFixedRect();
        fixed.setLeft(real.left);
        fixed.setTop(real.top);
        fixed.setRight(real.right);
        fixed.setBottom(real.bottom);
        return fixed;
    }
}
