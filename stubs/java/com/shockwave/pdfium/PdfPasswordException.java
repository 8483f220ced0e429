package com.shockwave.pdfium;

import java.io.IOException;

/**
 * Stand-in for the PDFium Android binding's exception for a PDF that needs a password.
 */
public class PdfPasswordException extends IOException {
    public PdfPasswordException() {
        super("password required or incorrect password");
    }
}
