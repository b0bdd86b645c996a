/*
 * Removes the objects of a 16-bit label stack whose voxel count falls outside a minimum and
 * maximum volume. It then renumbers the remaining labels consecutively and rewrites the stack in
 * place. setup reads the limits and builds a histogram over the whole stack. run turns it into a
 * table from old to new label, applies it to every voxel and can log how many objects are left.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;
import ij.process.StackStatistics;

public class VolumeFilter_ implements PlugInFilter
{
    protected ImageStack stack;
    protected StackStatistics istats;
    static boolean fNumber=true;
    static double minvolume= 67;
    static double maxvolume= 99999;


    public int setup(String arg, ImagePlus imp) {
        if(arg.equals("about")){showAbout(); return DONE;}

        if (imp==null) {IJ.noImage(); return DONE;}

        GenericDialog gd = new GenericDialog("Volume filter", IJ.getInstance());
        gd.addNumericField("Minimum volume:", minvolume, 0, 5, "pixels");
        gd.addNumericField("Maximum volume:", maxvolume, 0, 5, "pixels");
        gd.addCheckbox("Show number of remaining objects",fNumber);
        gd.showDialog();
        if (gd.wasCanceled()) return DONE;

        minvolume=gd.getNextNumber();
        maxvolume=gd.getNextNumber();
        fNumber=gd.getNextBoolean();
        stack = imp.getStack();
        // The counts cover the whole stack, so a selection is set aside while they are taken.
        Roi roi = imp.getRoi();
        imp.deleteRoi();
        StackStatistics stats = new StackStatistics(imp);
        // histMax+1 bins from 0 to histMax let run read histogram[i] as the voxel count of label
        // i.
        istats = new StackStatistics(imp, (int)stats.histMax +1, 0, stats.histMax);
        imp.setRoi(roi);
        return DOES_16+STACK_REQUIRED;
    }

    public void run(ImageProcessor ip)
    {
        boolean found=false;
        boolean missing;
        int i=0, j=0,k=0;
        int max_x, max_y;
        int first;
        int[] parents;
        int new_label;
        ShortProcessor ip2;
        
        max_y = ip.getHeight();
        max_x = ip.getWidth();

        int max_k = stack.getSize();
        int nr=(int)istats.histMax+1;
        parents = new int[nr];
        // first holds the lowest removed label; labels below it keep their numbers, so renumbering
        // starts there.
        first = nr;
        for(i=1;i<nr;++i)parents[i] = i;

        for(i=1;i<nr;++i)
            if ((istats.histogram[i] < minvolume)|(istats.histogram[i] > maxvolume))//Object outside the volume range
            {
                parents[i] = 0;
                if(!found){found=true;first=i;}
            }

        if (found)
        {
            // renumber the remaining labels so that they are consecutive
            for(i=first;i<nr;++i)
            {
                // Compaction as in labelling: with labels 1 to 5 and 2 and 4 removed, the table
                // 1,0,3,0,5 becomes 1,0,2,0,3.
                missing = true;
                for(j=i;j<nr;++j)
                    if (parents[j] == i)
                    {missing = false;break;}
                while (missing)
                {
                    missing = false;
                    for(j=i;j<nr;++j)
                        if (parents[j] > i)
                        {parents[j] -=1;missing = true;}

                    for(j=i;j<nr;++j)
                        if (parents[j] == i)
                        {missing = false;break;}
                }
            }

            for(k=0;k<max_k;k++)
            {
                ip2 = (ShortProcessor)stack.getProcessor(k+1);
                
                for (j=0;j<max_y;++j)
                    for (i=0;i<max_x;++i)
                    {
                        // Entry 0 stays 0, so background and removed voxels both become 0.
                        ip2.putPixel(i,j,(char)parents[ip2.getPixel(i,j)]);
                    }
            }
        }

        if(fNumber)
        {
            // When nothing was removed the stack is untouched and the count is histMax.
            if (found)
            {

                new_label = 0;
                // After renumbering the labels are consecutive, so the largest one equals the
                // number of objects left.
                for(i=1;i<nr;++i)if (new_label < parents[i])new_label = parents[i];
                IJ.log("Number of cells: "+new_label);
            }
            else
                IJ.log("Number of cells: "+(nr-1));
        }
    }

    void showAbout() {
        IJ.showMessage("About VolumeFilter_...",
        "This plug-in filter eliminates the 3D-objects that are smaller or bigger than a predefined volume."
        );
    }
}
