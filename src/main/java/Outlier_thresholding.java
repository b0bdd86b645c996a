/*
 * Binarises an 8-bit image at a level a chosen number of standard deviations above or below the
 * mean of a Gaussian fitted to its histogram. setup reads the options into static fields, which
 * keep them for the next call. run tries each start bin and fits a Gaussian to the histogram from
 * that bin up. It keeps the fit with the smallest squared error and thresholds the image from it.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

//*************************************************************************************
//* Plugin to find the outlier thresholding level
//*************************************************************************************

public class Outlier_thresholding implements PlugInFilter{

    static boolean lowOutlier = false;
    static double deviations = 3;
    private double mean = 0;
    private double variance, mult;
    private int minthreshold=0;

    public int setup(String arg, ImagePlus imp) {
        if(arg.equals("about")){showAbout(); return DONE;}

        GenericDialog gd = new GenericDialog("Outlier threshold");
        gd.addCheckbox("lower outlier", lowOutlier);
        gd.addNumericField("Standard deviations", deviations, 1, 3, "pixels");
        gd.addNumericField("Minimum threshold", minthreshold, 0, 3, "");
        gd.showDialog();
        if (gd.wasCanceled()) return DONE;
        lowOutlier = gd.getNextBoolean();
        deviations = gd.getNextNumber();
        minthreshold=(int)gd.getNextNumber();
        return IJ.setupDialog(imp, DOES_8G|DOES_8C);
    }

    public void run(ImageProcessor ip) {
        double error,minError=9.9999999e+207,bestMean=0,bestVariance=0,bestMult=0;
        int threshold,np;
        int[] histogram = ip.getHistogram();
        int i,k,max,min;

        // The first and last non-empty bins bound every later sum.
        for(i=0; histogram[i]==0; i++);
        min = i;
        for(i=255; histogram[i]==0; i--);
        max = i;

        // fit a gaussian to the upper part of the histogram and keep the best fit
        for(i=min;i<max;i++)
        {
            mean=0;
            variance=0;
            np=0;
            for (k=i;k<=max;k++){np += histogram[k];mean+=(k*histogram[k]);}
            mean/=np;

            for (k=i;k<=max;k++)
                variance+=histogram[k]*(k-mean)*(k-mean);
            // The square root is taken only when the threshold is set.
            variance/=np;
            // The curve's height is the count at the mean rounded to the nearest bin.
            mult = histogram[(int)(mean+0.5)];

            error=0;
            for (k=min;k<=max;k++)
            {
                error +=(gaussian(k)-histogram[k])*(gaussian(k)-histogram[k]);
            }

            // The error covers all bins from min to max, not only the fitted range, so a fit that
            // leaves out many counts pays for them.
            if (error < minError){minError=error;threshold=i;bestMean=mean;bestVariance=variance;bestMult=mult;}

        }
        mean=bestMean;
        variance=bestVariance;
        mult=bestMult;

        if (lowOutlier)
            threshold= (int)(mean - deviations*Math.sqrt(variance));
        else
            threshold = (int)(mean + deviations*Math.sqrt(variance));

        if (threshold < minthreshold)
            threshold=minthreshold;
        // ImageProcessor.threshold sets pixels at or below the level to 0 and the rest to 255.
        ip.threshold(threshold);
    }

    final public double gaussian(int i)
    {
        // Zero variance, as when the range holds one occupied bin, gives a flat zero curve instead
        // of a division by zero.
        return (variance==0? 0.0 : mult*Math.exp(-(i-mean)*(i-mean)/(2.0*variance)));
    }

    void showAbout() {
        IJ.showMessage("About Outlier_thresholding...",
        "This plug-in filter calculates the outlier threshold of 8-bit images."
        );
    }

}
