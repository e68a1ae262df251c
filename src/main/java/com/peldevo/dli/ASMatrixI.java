package com.peldevo.dli;

/**
 * A page matrix in fixed or real numbers.
 */
public interface ASMatrixI {
    public void setA(double a);

    public void setB(double b);

    public void setC(double c);

    public void setD(double d);

    public void setTX(double h);

    public void setTY(double v);
}
