// Java program: Partition-exchange sort (quicksort)
// Partition takes O(n) time, where n = hi - lo + 1.
// Best case  = \theta(n \lg n)  -- split in the middle
// Worst case = O(N^2)  -- sorted or reverse sorted
// Average case = O(N log N)
// Not stable --

public class QuickSort
{
    // number of compares and exchanges for sorting performance
    private static long comparisons = 0;
    private static long exchanges   = 0;

    // Sort the first m elements
    public static void quicksort(int[] A, int m){  quicksort(A, 0, m - 1);  }
    /**
     * Sorts a[lo..hi] inclusive. The last element is the pivot of each partition.
     */
    public static void quicksort(int[] a, int lo, int hi)
    {
        // Zero or one element is already sorted. quicksort(A, 0) gives hi = -1 and returns here.
        if (hi <= lo) return;
        // partition
        int j = partition(a, lo, hi);

        // recursively sort left and right halves
        quicksort(a, lo,j-1);
        quicksort(a,j+1,hi);
    }

    // partition the subarray (a, lo, hi) so that
    // a[lo .. j-1] <= a[j] <= a[j+1..hi] and return index j
    public static int partition(int[] a, int lo, int hi)
    {
        // j starts at hi so the pivot itself is not scanned. The left scan always stops at the
        // pivot, since less(pivot, pivot) is false.
        int i = lo-1, j = hi;

        // find item on left to swap
        while(true)
        {
            while ( less(a[++i], a[hi]) ) ;

            // find item on right to swap
            while ( less(a[hi], a[--j]) )
                if (j == lo)
                    break;

            // check if i and j have crossed
            if (i >= j)
                break;
            exch(a, i, j);
        }

        // swap with partition element
        exch(a, i, hi);
        // i is the final place of the pivot.
        return i;
    }

    // helper functions
    public static boolean less(int x, int y)
    {
        comparisons++;
        return (x < y);
    }

    static void exch(int[] a ,int i, int j)
    {
        exchanges++;
        int swap = a[i];
        a[i] = a[j];
        a[j] = swap;
    }
}
