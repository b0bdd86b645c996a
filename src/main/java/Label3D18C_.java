/*
 * Labels the 18-connected objects of a binary 8-bit stack and shows them in a new 16-bit stack,
 * where each object carries its own number from 1 upward and background stays 0. setup checks the
 * image and keeps its stack. run copies the voxels into a padded array and gives provisional
 * labels in one raster pass over all slices, merging equivalent labels in a union-find parent
 * table. It then flattens and renumbers that table and writes each voxel's final label into the
 * output slices.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;
import ij.process.ShortProcessor;

public class Label3D18C_ implements PlugInFilter{
    protected ImageStack stack;

    public int setup(String arg, ImagePlus imp) {
        if(arg.equals("about")){showAbout(); return DONE;}

        if (imp==null) {IJ.noImage(); return DONE;}

        ImageStatistics stats = imp.getStatistics();
        // The image passes only when every counted pixel is 0 or 255, so later on foreground is
        // exactly the voxels above zero.
        if (stats.histogram[0]+stats.histogram[255]!=stats.pixelCount){
            IJ.error("8-bit binary image (0 and 255) required.");
            return DONE;
        }
        
        stack = imp.getStack();
        
        // NO_CHANGES because the labels go into a new window and the source stack is left as it
        // was.
        return DOES_8G+DOES_8C+STACK_REQUIRED+NO_CHANGES;
    }

    public void run(ImageProcessor ip) {
        // Nine slots hold the most neighbours one voxel can have already visited: five in the
        // slice before it and four in its own slice.
        int[] label = new int[9];
        int nr = 0, nt, i, j, x, y, k;
        int n, a;
        // Union-find table over provisional labels; each merge points a root at a smaller root.
        // Entry 0 is never written and stays 0, which maps background to 0 at the end.
        int[] parents = new int[1048576];
        int width = ip.getWidth();
        int height = ip.getHeight();
        int[][][] labels;
        ImageProcessor ip2;
        int max_x=width;
        int max_y=height;
        int max_k=stack.getSize();

        // one voxel of margin around each slice so that neighbours never fall outside the array
        labels = new int[max_k][max_x + 2][max_y + 2];

        for(k=0;k<max_k;k++)
        {
            ip2 = stack.getProcessor(k + 1);
            
            for (j=0;j<max_y;++j)
                for (i=0;i<max_x;++i)
                {
                    labels[k][i+1][j+1] = ip2.getPixel(i,j);
                }
        }

        for (i=1;i<1048576;++i)
            parents[i] = i;

        for(k=0;k<max_k;k++)
        {
            IJ.showStatus("Label3D18C:First step Iteration "+k+"/"+max_k+"...");
            IJ.showProgress(k,max_k);

            if (k == 0)
            {
                // Provisional labels run from 1 to 1048573; once they are used up, every further
                // new object gets 1048575.
                nr = 1;

                for (y=1;y<=max_y;y++)
                    for (x=1;x<=max_x;x++)
                    {
                        if (labels[k][x][y] > 0)//Object
                        {
                            n = 0;
                            // Only the upper-left, upper, upper-right and left neighbours are
                            // read, as these are the ones raster order has already labelled.
                            if (labels[k][x-1][y-1] > 0) label[n++] = parents[labels[k][x-1][y-1]];
                            if (labels[k][x][y-1] > 0) label[n++] = parents[labels[k][x][y-1]];
                            if (labels[k][x+1][y-1] > 0) label[n++] = parents[labels[k][x+1][y-1]];
                            if (labels[k][x-1][y] > 0) label[n++] = parents[labels[k][x-1][y]];
                            if (n > 0) // A neighbour is labelled, use lowest label
                            {
                                // Each candidate is walked up to its root; after sorting, label[0]
                                // is the smallest root, the voxel takes it and every other root is
                                // pointed at it.
                                for(a=0;a<n;++a) while (parents[label[a]] != label[a]) label[a] = parents[label[a]];
                                if (n > 1)
                                    QuickSort.quicksort(label, n);
                                labels[k][x][y] = label[0];
                                for(a=1;a<n;++a)
                                    parents[label[a]] = label[0];
                            }
                            else
                            {
                                //New label
                                labels[k][x][y] = (nr < 1048574) ? nr++ : 1048575;
                            }
                        }
                    }
            }
            else
            {
                for (y=1;y<=max_y;y++)
                    for (x=1;x<=max_x;x++)
                    {
                        if (labels[k][x][y] > 0)//Object
                        {
                            n = 0;
                            // From the previous slice the voxel at the same position and its four
                            // edge-sharing neighbours are taken; leaving out the diagonal corners
                            // gives 18-connectivity rather than 26.
                            if (labels[k-1][x][y-1] > 0) label[n++] = parents[labels[k-1][x][y-1]];
                            if (labels[k-1][x-1][y] > 0) label[n++] = parents[labels[k-1][x-1][y]];
                            if (labels[k-1][x][y] > 0) label[n++] = parents[labels[k-1][x][y]];
                            if (labels[k-1][x+1][y] > 0) label[n++] = parents[labels[k-1][x+1][y]];
                            if (labels[k-1][x][y+1] > 0) label[n++] = parents[labels[k-1][x][y+1]];

                            if (labels[k][x-1][y-1] > 0) label[n++] = parents[labels[k][x-1][y-1]];
                            if (labels[k][x][y-1] > 0) label[n++] = parents[labels[k][x][y-1]];
                            if (labels[k][x+1][y-1] > 0) label[n++] = parents[labels[k][x+1][y-1]];
                            if (labels[k][x-1][y] > 0) label[n++] = parents[labels[k][x-1][y]];

                            if (n > 0) // A neighbour is labelled, use lowest label
                            {
                                for(a=0;a<n;++a) while (parents[label[a]] != label[a]) label[a] = parents[label[a]];
                                if (n > 1)
                                    QuickSort.quicksort(label, n);
                                labels[k][x][y] = label[0];
                                for(a=1;a<n;++a)
                                    parents[label[a]] = label[0];
                            }
                            else
                            {
                                //New label
                                labels[k][x][y] = (nr < 1048574) ? nr++ : 1048575;
                            }
                        }
                    }
            }
        }

        if (nr >= 1048574)
            IJ.showMessage("Warning Maximum number de labels reach..."+nr);

        // One increasing pass reaches every root because a parent is below its child and was
        // flattened earlier, e.g. 5→3, 3→2, 2→2 gives 3→2 and then 5→2.
        for(i=2;i<nr;++i)parents[i] = parents[parents[i]];

        // renumber the labels so that they are consecutive
        for(i=2;i<nr;++i)
        {
            IJ.showStatus("Label3D18C:Second step Iteration "+i+"/"+nr+"...");
            IJ.showProgress(i,nr);
            // If no entry from i on equals i, all parents above i drop by one until one does or
            // none is left above i; roots {1,3,6} become {1,2,5} at i=2 and {1,2,3} at i=3.
            nt = 1;
            for(j=i;j<nr;++j)
                if (parents[j] == i)
                {nt = 0;break;}
            while (nt != 0)
            {
                nt = 0;
                for(j=i;j<nr;++j)
                    if (parents[j] > i)
                    {parents[j] -=1;nt = 1;}

                for(j=i;j<nr;++j)
                    if (parents[j] == i)
                    {nt = 0;break;}
            }
        }

        nt = 0;
        for(i=1;i<nr;++i)if (nt < parents[i])nt = parents[i];
        // The output slices are 16-bit, so final labels above 65535 cannot be stored distinctly.
        if (nt > 65535)
            IJ.error("Maximum number de labels reach..."+nt);

        ImageStack stackb = new ImageStack(max_x, max_y);
        ShortProcessor ipb;

        for(k=0;k<max_k;k++)
        {
            // Converting the source slice only yields a 16-bit processor of the right size; every
            // pixel is then overwritten.
            ipb = (ShortProcessor)stack.getProcessor(k + 1).convertToShort(false);

            for (j=0;j<max_y;++j)
                for (i=0;i<max_x;++i)
                {
                    ipb.putPixel(i,j, (char) parents[labels[k][i+1][j+1]]);
                    
                }

            stackb.addSlice("", ipb);     
        }

        ImagePlus imp2 = new ImagePlus("Label 3D", stackb);
        imp2.show();
    }

    void showAbout() {
        IJ.showMessage("About Label3D18C_...",
        "This plug-in filter calculates the 18-labelling of binarized stack images."
        );
    }

}
