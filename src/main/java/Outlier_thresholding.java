import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

//*************************************************************************************
//* Plugin to find the outlier thresholding level
//*************************************************************************************

public class Outlier_thresholding implements PlugInFilter{

    static boolean lowOutlier = false;
    static double deviations = 3;
    private double mean = 0;
    private double sd, mult;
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
        // The huge start value makes the first fit always win. With a single grey level the loop
        // never runs, and mean and variance stay 0.
        double error,min=9.9999999e+207,mean1=0,sd1=0,mult1=0;
        int t1,np;
        ByteProcessor bp = (ByteProcessor)ip;
        int[] histogram = bp.getHistogram();
        int i,k,max,min1;

        for(i=0; histogram[i]==0; i++);
        min1 = i;
        for(i=255; histogram[i]==0; i--);
        max = i;

        // fit a gaussian to the upper part of the histogram and keep the best fit
        for(i=min1;i<max;i++)
        {
            mean=0;
            sd=0;
            np=0;
            for (k=i;k<=max;k++){np += histogram[k];mean+=(k*histogram[k]);}
            // np includes histogram[max], which is nonzero, so the division is defined.
            mean/=np;

            for (k=i;k<=max;k++)
                sd+=histogram[k]*(k-mean)*(k-mean);
            // sd holds the variance. The square root is taken only when the threshold is set.
            sd/=np;
            mult = histogram[(int)(mean+0.5)];

            error=0;
            // The error covers the whole used range, so bins below the cut count against fits that
            // leave them out.
            for (k=min1;k<=max;k++)
            {
                error +=(gamma2(k)-histogram[k])*(gamma2(k)-histogram[k]);
            }

            if (error < min){min=error;t1=i;mean1=mean;sd1=sd;mult1=mult;}

        }
        mean=mean1;
        sd=sd1;
        mult=mult1;

        // Example: mean 100, variance 25 and 3 deviations give 115, or 85 for the lower outlier.
        if (lowOutlier)
            t1= (int)(mean - deviations*Math.sqrt(sd));
        else
            t1 = (int)(mean + deviations*Math.sqrt(sd));

        if (t1 < minthreshold)
            t1=minthreshold;
        ip.threshold(t1);
    }

    final public double gamma2(int i)
    {
        // Zero variance yields a flat zero curve instead of dividing by zero.
        return (sd==0? 0.0 : mult*Math.exp(-(i-mean)*(i-mean)/(2.0*sd)));
    }

    void showAbout() {
        IJ.showMessage("About Outlier_thresholding...",
        "This plug-in filter calculates the outlier threshold of 8-bit images."
        );
    }

}
