/*
 * Estimates whether large native-backed allocations such as bitmaps will fit. It compares the VM's
 * maximum heap with the current heap size, the native heap in use and a safety margin of 512 KiB
 * plus a settable extra threshold. Setters tune the calculation process-wide: an extra threshold,
 * a target heap size that acts as a floor for the current heap, and an artificial native heap size
 * that replaces the measured one when above zero. The query methods return byte counts or a yes/no
 * answer, and logCurrentStats2 logs them all.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Debug;

/**
 * A class designed to assist in estimating allocation of sizeable native objects.
 *
 */
public class Memory
{
    /**
     * All three start at zero, meaning no extra threshold, no heap floor and use of the measured
     * native heap size.
     */
    private static long additionalThresholdBytes = 0L;
    private static long targetVmHeapSize = 0L;
    private static long artificialNativeHeapSize = 0L;
    
    public static void requestGc()
    {
        System.gc();
    }
    
    public static long getBitmapAvailable()
    {
        Runtime r = Runtime.getRuntime();
        long mM = r.maxMemory();
        long mT = r.totalMemory();
        long na = getNativeHeapAllocated();

        // The result can be negative once heap, native heap and margin together exceed the
        // maximum.
        return mM - (mT + na + 524288L + additionalThresholdBytes);
    }

    public static long getRecommendedBitmap()
    {
        Runtime r = Runtime.getRuntime();
        long mM = r.maxMemory();
        long mT = r.totalMemory();
        long na = getNativeHeapAllocated();
        long mTE = mT;

        // Counting the heap as at least the target size keeps room for the heap to grow to that
        // size before bitmaps are allowed.
        if (mT < targetVmHeapSize)
        {
            mTE = targetVmHeapSize;
        }

        return mM - (mTE + na + 524288L + additionalThresholdBytes);
    }

    public static long getRawAvailable()
    {
        Runtime r = Runtime.getRuntime();
        long mM = r.maxMemory();
        long mT = r.totalMemory();
        long na = getNativeHeapAllocated();

        long mF = r.freeMemory();

        // Unlike the bitmap figures, free space inside the current heap is added back and no
        // margin is subtracted.
        return mM - (mT + na) + mF;
    }

    public static boolean canAllocateBitmap(int width, int height, Bitmap.Config config)
    {
        long size = estimateBitmapBytes(width, height, config);
        return canAllocateExternal(size);
    }

    public static boolean canAllocateExternal(long n)
    {
        boolean allow = true;
        Runtime r = Runtime.getRuntime();
        long mT = r.totalMemory();
        long mM = r.maxMemory();
        long na = getNativeHeapAllocated();

        long threshold = additionalThresholdBytes + 524288L;

        long mTE = mT;
        if (mT < targetVmHeapSize)
        {
            mTE = targetVmHeapSize;
        }

        // Example: a maximum of 64 MiB, heap 32 MiB, native 16 MiB and threshold 512 KiB leave
        // 15.5 MiB, so a 16 MiB request is refused.
        if (mTE + na + n + threshold > mM)
        {
            Log2.warn(String.format("Memory::externalAllocRecommended() - mTE %d (mT %d) + NHAS %d + n %d + threshold %d (=%d) >= mM %d (%d available)",
                    new Object[] { Long.valueOf(mTE), Long.valueOf(mT), Long.valueOf(na),
                    Long.valueOf(n), Long.valueOf(threshold), Long.valueOf(mTE + na + n + threshold),
                    Long.valueOf(mM), Long.valueOf(mM - (mTE + na + threshold)) }));
            allow = false;
        }

        return allow;
    }

    public static void setAdditionalThresholdBytes2(long n)
    {
        // Setters reject negative values and take effect for every later calculation.
        if (n < 0L)
        {
            throw new IllegalArgumentException("n cannot be negative");
        }

        additionalThresholdBytes = n;
        Log2.info(String.format("Memory::setAdditionalThresholdBytes() - Additional threshold is now %d bytes.",
                new Object[] { Long.valueOf(n) }));
    }

    public static void setArtificialNhas(long n)
    {
        if (n < 0L)
        {
            throw new IllegalArgumentException("n cannot be negative");
        }

        artificialNativeHeapSize = n;
        Log2.info(String.format("Memory::setArtificalNHAS() - Now using artificial NHAS of %d bytes for calculations.",
                new Object[] { Long.valueOf(n) }));
    }

    public static long estimateBitmapBytes(int width, int height, Bitmap.Config config)
    {
        // Any configuration other than ALPHA_8, RGB_565 and ARGB_4444 counts as 32 bits per pixel.
        int pixelSize = 32;

        switch (config)
        {
        case ALPHA_8:
            pixelSize = 8;
            break;
        case RGB_565:
        case ARGB_4444:
            pixelSize = 16;
            break;
        case ARGB_8888:
        default:
            pixelSize = 32;
        }

        // Computed in long, so very large sizes do not wrap. Example: 100x100
        // ARGB_8888 = 4 * 10000 + 4096 = 44096 bytes.
        long pixels = (long) width * height;
        // pixelSize is always a multiple of 8, so the integer division gives whole bytes per
        // pixel.
        long bytes = pixelSize / 8 * pixels + 4096L;

        return bytes;
    }

    public static float getVmUtilization()
    {
        Runtime r = Runtime.getRuntime();
        long mM = (long) Math.max(0.000001F, r.maxMemory());
        long mT = r.totalMemory();
        long na = getNativeHeapAllocated();

        // Native allocation is counted together with the heap, so the ratio reaches 1.0 when both
        // fill the maximum heap size.
        return (float) (mT + na) / mM;
    }

    public static synchronized void logCurrentStats2()
    {
        
        try
        {
            Runtime r = Runtime.getRuntime();
            long mM = (long) Math.max(0.000001F, r.maxMemory());
            long mT = r.totalMemory();
            long mF = r.freeMemory();
            // The logged NHAS is always the measured native size, while the total utilization and
            // the availability figures go through the artificial override when one is set.
            long na = Debug.getNativeHeapAllocatedSize();

            float ftUtil = getVmUtilization() * 100.0F;
            float thresholdUtil = (float) (524288L + additionalThresholdBytes) / mM * 100.0F;
            float vmUtil = (float) mT / mM * 100.0F;

            Log2.info(String.format("Memory::logCurrentStats()\n  Memory Statistics::\n      Total Heap Utilization: %.1f%%, VM Alloc Utilization: %.1f%%, Threshold Utilization: %.1f%%\n      Raw VM available: %.3fMB, Bitmap+Threshold available: %.3fMB, Recommended Bitmap: %.3fMB\n      (mT: %d  mF: %d  mM: %d  NHAS: %d  aNHAS: %d  NHFS: %d  TT: %d  TH: %d)",
                    new Object[] { Float.valueOf(ftUtil), Float.valueOf(vmUtil), Float.valueOf(thresholdUtil),
                            Float.valueOf((float) getRawAvailable() / 1048576.0F), Float.valueOf((float) getBitmapAvailable() / 1048576.0F),
                            Float.valueOf((float) getRecommendedBitmap() / 1048576.0F), Long.valueOf(mT), Long.valueOf(mF),
                            Long.valueOf(mM), Long.valueOf(na), Long.valueOf(artificialNativeHeapSize), Long.valueOf(Debug.getNativeHeapFreeSize()),
                            Long.valueOf(524288L + additionalThresholdBytes), Long.valueOf(targetVmHeapSize) }));
        }
        catch (Exception e)
        {
            Log3.log("Memory::logCurrentStats() - Exception", e);
        }
    }

    public static void setTargetVmHeapSize(long n)
    {
        if (n < 0L)
        {
            throw new IllegalArgumentException("n cannot be negative");
        }

        targetVmHeapSize = n;
        Log2.info(String.format("Memory::setTargetVMHeapSize() - Target VM heap size is now %d bytes.",
                new Object[] { Long.valueOf(n) }));
    }

    private static long getNativeHeapAllocated()
    {
        // Zero, the default, means the measured native heap is used.
        return artificialNativeHeapSize > 0L ? artificialNativeHeapSize : Debug.getNativeHeapAllocatedSize();
    }

}
