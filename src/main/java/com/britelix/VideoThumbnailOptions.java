/*
 * Extracts preview bitmaps from a video or GIF file at a given percentage of its length. The
 * constructor measures the length first and then picks the retriever seek mode from it, so the
 * seek mode depends on that measurement; initialize then sets an update divisor from the file
 * size. getThumbnailAtPercent dispatches by file type: a GIF is decoded whole in memory and a
 * frame is picked by index, while a video is sought with MediaMetadataRetriever at a microsecond
 * offset. Exceptions in either path are logged and give a null bitmap or a zero duration.
 */
package com.britelix;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.facebook.common.internal.Files;
import com.facebook.imagepipeline.gif.GifFrame;
import com.facebook.imagepipeline.gif.GifImage;

import java.io.File;

public class VideoThumbnailOptions {

    public File file;

    /**
     * Set once in the constructor from getDuration; it is zero when the file could not be read,
     * which also selects OPTION_CLOSEST below.
     */
    public long durationInMilliSeconds;
    /**
     * Set by initialize from the file size; larger files get smaller values, from 25 down to 6.
     */
    public int updateFrequencyDivisor;

    /**
     * Seek option passed to MediaMetadataRetriever.getFrameAtTime:
     * ============
     *   OPTION_PREVIOUS_SYNC = 0;//Sync frame at or before the given time
     *   OPTION_NEXT_SYNC = 1;//Sync frame at or after the given time
     *   OPTION_CLOSEST_SYNC = 2;//Sync frame closest to the given time
     *   OPTION_CLOSEST = 3;//Frame (not necessarily a sync frame) closest to the given time
     */
    int syncOption = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;

    public VideoThumbnailOptions(File file){
        this.file = file;
        this.durationInMilliSeconds = getDuration(file);

        // Files shorter than 30,000 ms seek to the exact closest frame; longer ones use the
        // closest sync frame.
        if(this.durationInMilliSeconds < 30*1000){
            this.syncOption = MediaMetadataRetriever.OPTION_CLOSEST;
        }else{
            this.syncOption = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
        }

        // Runs after the duration is known; it reads only the file size.
        initialize();
    }

    private void initialize() {
        this.updateFrequencyDivisor = getUpdateFrequencyDivisor();
        // Non-zero values below 5 are raised to 5; zero is left as it is.
        if(this.updateFrequencyDivisor < 5 && this.updateFrequencyDivisor != 0) {
            this.updateFrequencyDivisor = 5;
        }
    }

    public int getUpdateFrequencyDivisor(){
        int updateFrequencyDivisor = 0;
        long fileSizeInBytes = BriteLixGlobals.getFileSizeInBytes(file);
        // Both divisions are done on long values, so the size is cut to whole megabytes before it
        // becomes a double: 7,500,000 bytes gives 7324 KB, then 7 MB, which selects 12, and 2.9 MB
        // becomes 2, which selects 20.
        double mbFileSize  = fileSizeInBytes/1024/1024;

        if(mbFileSize <= 1) {
            updateFrequencyDivisor = 25;
        }else if(mbFileSize <= 2) {
            updateFrequencyDivisor = 20;
        }else if(mbFileSize >= 2 && mbFileSize < 5) {
            updateFrequencyDivisor = 16;
        }else if(mbFileSize >= 5 & mbFileSize < 10) {
            updateFrequencyDivisor = 12;
        }else if(mbFileSize >= 10 & mbFileSize < 18) {
            updateFrequencyDivisor = 10;
        }else if(mbFileSize >= 18 && mbFileSize < 25) {
            updateFrequencyDivisor = 9;
        }else if(mbFileSize >= 25 && mbFileSize < 100) {
            updateFrequencyDivisor = 8;
        }else if(mbFileSize >= 100 && mbFileSize < 500) {
            updateFrequencyDivisor = 7;
        }else if(mbFileSize >= 500) {
            updateFrequencyDivisor = 6;
        }

        return updateFrequencyDivisor;
    }
    
    public Bitmap getThumbnailAtPercent(double percent){
        // The file type is checked on every call, so each call decodes or seeks the file afresh.
        return FileIconLoader.isGifFile(file) ? getThumbnailOfGifAtPercent(percent) : getThumbnailOfVideoAtPercent(percent);
    }

    public Bitmap getThumbnailOfGifAtPercent(double percent){
        Bitmap bm = null;
        try {

            byte[] gifBytes = Files.toByteArray(file);
            GifImage gifImage = GifImage.create(gifBytes);

            int noOfFrames = gifImage.getFrameCount();
            // The frame index is the truncated share of the frame count: 40 frames at 50 percent
            // gives frame 20. Indices run from 0 to count minus 1, so percent must stay below 100
            // to land on a frame.
            Double frameToShow = new Double(noOfFrames * percent/100);

            log("=============== gifImage ===============");
            log(gifImage.toString());
            log("Duration : " + gifImage.getDuration());

            log("Frames [" + frameToShow.intValue() + "] : " + gifImage.getFrameCount());

            GifFrame gifFrame = gifImage.getFrame(frameToShow.intValue());
            // The frame is drawn into a new ARGB_8888 bitmap of the frame's own size, and then the
            // native resources of the frame and the image are released.
            bm = Bitmap.createBitmap(gifFrame.getWidth(), gifFrame.getHeight(), Bitmap.Config.ARGB_8888);
            gifFrame.renderFrame(gifFrame.getWidth(), gifFrame.getHeight(), bm);
            gifFrame.dispose();
            gifImage.dispose();

            log("=============================================");

        }catch(Error error){
            // Catching Error covers an OutOfMemoryError from holding the whole file and the bitmap
            // in memory; the result is then null.
            BriteLixGlobals.log("======== outOfMemoryError getThumbnailOfGifAtPercent ===========");
            error.printStackTrace();
            BriteLixGlobals.log("======== End Of outOfMemoryError ===========");
            bm = null;
        }catch (Exception e) {
            log("getThumbnailOfVideoAtSpecificTime", "MediaMetadataRetriever got exception:" + e);
            bm = null;
        }

        return bm;
    }

    public int getDurationOfPercentInSeconds(double percent){
        // Dividing by 100000 applies the percent and converts milliseconds to seconds in one step:
        // 90,000 ms at 50 percent gives 45.
        Double position = new Double(durationInMilliSeconds * percent/100000);
        return position.intValue();
    }

    public Bitmap getThumbnailOfVideoAtPercent(double percent){
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {

            // The millisecond offset is truncated and then multiplied by 1000, because
            // getFrameAtTime takes microseconds: 90,000 ms at 25 percent gives 22,500 ms, then
            // 22,500,000 µs.
            long positionInMicroSeconds = new Double(durationInMilliSeconds * percent/100).longValue() * 1000L;

            log("Video Thumbnail ", "Getting for frame at : " + positionInMicroSeconds + " / " + (durationInMilliSeconds*1000) + " [" + percent + "] ");

            mediaMetadataRetriever.setDataSource(file.getAbsolutePath());
            bitmap = mediaMetadataRetriever.getFrameAtTime(positionInMicroSeconds, syncOption);
        } catch(Error error){
            BriteLixGlobals.log("======== outOfMemoryError getThumbnailOfVideoAtPercent ===========");
            error.printStackTrace();
            BriteLixGlobals.log("======== End Of outOfMemoryError ===========");
        }catch (Exception e) {
            log("getThumbnailOfVideoAtSpecificTime", "MediaMetadataRetriever got exception:" + e);
            e.printStackTrace();
        } finally {
            // The retriever is released on every path, and an exception from release is ignored so
            // that it cannot replace the result.
            try {
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
        }

        return bitmap;
    }

    /**
     * Picks the GIF reader or the video reader by file type; both return 0 when an exception is
     * thrown.
     */
    public static long getDuration(File file){
        return FileIconLoader.isGifFile(file) ? getDurationOfGifInMilliSeconds(file) : getDurationOfVideoInMilliSeconds(file.getAbsolutePath());
    }

    public static long getDurationOfGifInMilliSeconds(File file){
        long duration = 0;

        try {
            byte[] gifBytes = Files.toByteArray(file);
            GifImage gifImage = GifImage.create(gifBytes);

            log("=============== gifImage ===============");
            log("Duration : " + gifImage.getDuration());
            log("Frames : " + gifImage.getFrameCount());
            log("=============================================");

            // The value returned is the frame count of the decoded image.
            duration = gifImage.getFrameCount();
            gifImage.dispose();

        }catch (Exception e) {
            e.printStackTrace();
            log("getDurationOfVideoInMilliSeconds", "MediaMetadataRetriever got exception:" + e);
        }

        return duration;
    }

    public static long getDurationOfVideoInMilliSeconds(String videoUri){

        long duration = 0;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        try {

            mediaMetadataRetriever.setDataSource(videoUri);
            // The duration metadata is a string holding milliseconds; if it is missing, parseLong
            // throws and the method returns 0.
            String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Long.parseLong(time);

        } catch (Exception e) {
            log("getDurationOfVideoInMilliSeconds", "MediaMetadataRetriever got exception:" + e);
            e.printStackTrace();
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
        }

        return duration;
    }

    /**
     * Tags every message from this class with "FileIconLoader".
     */
    private static void log(String... data){
        BriteLixGlobals.log("FileIconLoader", data);
    }
}
