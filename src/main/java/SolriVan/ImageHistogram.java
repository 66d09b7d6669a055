/*
 * Reads the histogram of the image's current processor, writes it to the ImageJ log, and returns
 * it.
 */
package SolriVan;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.util.Arrays;

public class ImageHistogram {
	
	public  int[] ImageHist(ImagePlus imp) {
		
		ImageProcessor ip = imp.getProcessor();
		int [] H;
		H = ip.getHistogram();
		IJ.log(Arrays.toString(H));
		
		return(H);
	}
		
}
