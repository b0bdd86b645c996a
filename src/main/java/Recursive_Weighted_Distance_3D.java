/*
 * Replaces every nonzero voxel of an 8-bit stack with its 3-4-5 weighted chamfer distance to the
 * nearest background voxel, in the stack itself. A forward raster pass gives each voxel the
 * minimum, over the thirteen neighbours already visited, of neighbour distance plus weight. A
 * backward pass does the same from the opposite corner and keeps the smaller value.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class Recursive_Weighted_Distance_3D implements PlugInFilter {
    private ImagePlus imp;

    public int setup(String arg, ImagePlus imp) {
        this.imp = imp;
        if(arg.equals("about")){showAbout(); return DONE;}
        return DOES_8G+DOES_8C+STACK_REQUIRED+NO_UNDO;
    }


    public void run(ImageProcessor ip) {
	ImageStack stack = imp.getStack();
	int width = ip.getWidth();
	int height = ip.getHeight();       
	int stackSize = imp.getStackSize();
	int x,y,z,i,j,k,m,n,zn,yn;
	int infinite = 99999;
	byte[] pixels;
	int minDistance,rowOffset,value;
	int[] weights = new int[13];
	                                                                                
	// Weights follow the visit order: 3 for a shared face, 4 for a shared edge, 5 for a shared
	// corner; the list is the same reversed, so both passes use it.
	weights[0] = 5;
	weights[1] = 4;	
	weights[2] = 5;
	weights[3] = 4;
	weights[4] = 3;
	weights[5] = 4;
	weights[6] = 5;
	weights[7] = 4;
	weights[8] = 5;
	weights[9] = 4;
	weights[10] = 3;
	weights[11] = 4;
	weights[12] = 3;
	                                                                                
	// Background voxels keep distance 0, so a background neighbour adds only its weight.
	int [][] distance = new int [stackSize][height*width];
    
// **************          We make the image distance map          *************

	// forward pass: only the neighbours already visited are used
	for(z=0;z<stackSize;z++)
	{
	    pixels = (byte[]) stack.getPixels(z+1);
	    for(y=0;y<height;y++)
	    {
		j = y*width;
		for(x=0;x<width;x++)
		{
		    if (pixels[j+x] != 0)
		    {
			i = 0;
			minDistance = infinite;
			for(k=-1;k<1;k++)
			{
			    zn = z+k;
			    // A neighbour outside the stack counts as background; 3 is the smallest value any
			    // voxel can get, so the scan stops, and setting k or n past its limit ends the
			    // outer loops.
			    if (zn < 0)//Before the first frame
			    {
				minDistance = 3;
				break;
			    }
			    for(n=-1;n<2;n++)
			    {
				yn = y+n;
				if (yn < 0 || yn == height)//Outside the frame lines
				{
				    minDistance = 3;
				    k=2;
				    break;
				}
				rowOffset = yn*width;
				for(m=-1;m<2;m++)
				{
				    if ((x+m < 0) || (x+m == width))
				    {
					minDistance = 3;
					k=2;
					n=2;
					break;
				    }
				    value = weights[i]+distance[zn][rowOffset+x+m];
				    if (value < minDistance)
					minDistance = value;
				    i++;
				    // The left neighbour is the last voxel the forward pass has already visited,
				    // so the scan stops after it.
				    if (k == 0 && n == 0 && m == -1)
				    {
					n=2;
					k=2;
					break;
				    }

				}
			    }
			}
			distance[z][j+x]=minDistance;
		    }
		}
	    }
	}
	// backward pass
	for(z=stackSize-1;z>=0;z--)
	{
	    pixels = (byte[]) stack.getPixels(z+1);
	    for(y=height-1;y>=0;y--)
	    {
		j = y*width;
		for(x=width-1;x>=0;x--)
		{
		    if (pixels[j+x] != 0)
		    {
			i = 0;
			minDistance = infinite;
			for(k=1;k>-1;k--)
			{
			    zn = z+k;
			    if (zn == stackSize)//After the last frame
			    {
				minDistance = 3;
				break;
			    }
			    for(n=1;n>-2;n--)
			    {
				yn = y+n;
				if (yn < 0 || yn == height)//Outside the frame lines
				{
				    minDistance = 3;
				    k=-2;
				    break;
				}
				rowOffset = yn*width;
				for(m=1;m>-2;m--)
				{
				    if ((x+m < 0) || (x+m == width))
				    {
					minDistance = 3;
					k=-2;
					n=-2;
					break;
				    }
				    value = weights[i]+distance[zn][rowOffset+x+m];
				    if (value < minDistance)
					minDistance = value;
				    i++;
				    if (k == 0 && n == 0 && m == 1)
				    {
					n=-2;
					k=-2;
					break;
				    }

				}
			    }
			}
			// The next slice and the rows below already hold final values, so the minimum with the
			// forward result gives the full distance.
			if (minDistance < distance[z][j+x])
			    distance[z][j+x]=minDistance;
			// Only the low 8 bits of the distance fit in the byte pixel.
			pixels[j+x]=(byte)(distance[z][j+x]);
		    }
		}
	    }
	}
	imp.show();
	imp.updateAndDraw();
    }                    
 
    void showAbout() {
        IJ.showMessage("About Recursive_Weighted_Distance_3D...",
        "This plug-in gets the 3D weighted distances of a binary image."
        );
    }
                                                                              
}
