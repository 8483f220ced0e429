package com.shockwave.pdfium;

/**
 * Stand-in for PdfDocument of the PDFium Android binding (com.shockwave.pdfium), whose native
 * renderer does not run on this host. It holds what PdfiumCore (stand-in) read from the file.
 */
public class PdfDocument {
    int[][] pageSizes;
}
