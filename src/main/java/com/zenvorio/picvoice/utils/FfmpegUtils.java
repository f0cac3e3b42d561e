/*
 * Builds FFmpeg command lines, returned as one space-joined string, that turn a GIF, a video or a
 * set of still pictures plus sound into an H.264/AAC video, optionally with a logo or GIF laid
 * over the bottom-right corner. Each public builder adds input options in a fixed order and
 * composes a -filter_complex graph whose stream indexes depend on that order. It then appends
 * shared encoder settings and a -t limit, and ends with the quoted output path. The picture
 * builder gets its per-input options and its graph from private helpers, so their input order and
 * label names must stay in step.
 */
package com.zenvorio.picvoice.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FfmpegUtils {

    private static final String TAG = "FFMPEG";
    /**
     * FFmpeg picks the height that keeps the aspect ratio, and -2 rounds it to an even number.
     */
    private static final String SCALE = "1080:-2";
    /**
     * Fixed frame boxes used only for multi-picture slideshows, where every picture is fitted to
     * the same size; 1920x1080 applies only to full quality without a video input.
     */
    private static final String SCALE_1080 = "1920:1080";
    private static final String SCALE_720 = "1280:720";

    /**
     * Appends a single space after each token, so the result ends with a trailing space; no
     * quoting is done here, so any quoting must be done before a token is added.
     */
    private static String getFfmpegCommand(List<String> rawCommand) {
        StringBuffer buff = new StringBuffer();
        for (String s : rawCommand) {
            buff.append(s);
            buff.append(' ');
        }

        return buff.toString();
    }

    /**
     * Returns the duration in milliseconds as reported by the metadata. It returns 0 on any
     * failure, including a missing duration key, because parseInt then throws. The retriever is
     * released either way.
     */
    public static int getDuration(Context context, String video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Uri uri = Uri.parse(video);
            retriever.setDataSource(context, uri);
            return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The double quotes keep a path that contains spaces together as one token in the space-joined
     * command.
     */
    public static String sanitizePath(String path) {
        return "\"" + path + "\"";
    }

    /**
     * The GIF is input 0 and the sound is input 1; when there is a video input, the logo is input
     * 2. -ignore_loop 0 makes the GIF demuxer follow the file's own loop setting instead of
     * playing it once.
     */
    public static String combineGIFAndSound(String videoPath, String soundPath, int videoDuration,
                                            int soundDuration, String logoPath,
                                            File outputVideo, boolean noVideoInput, boolean fullQuality) throws Exception{
        String filterComplex = "", duration;

        duration = String.valueOf(ImageUtil.getDurationInSecondsDouble(
                Math.max(videoDuration, soundDuration), noVideoInput));

        // Full quality keeps the source size but rounds each side down to an even number, e.g.
        // 481x355 becomes 480x354, as yuv420p output needs; otherwise the width becomes 1080.
        if (noVideoInput) {
            if (fullQuality) {
                filterComplex = "[0:v]scale=trunc(iw/2)*2:trunc(ih/2)*2";
            } else {
                filterComplex = "[0:v]scale=" + SCALE;
            }
        } else {
            if (logoPath != null) {
                filterComplex = "[0:v]scale=" + SCALE + ",overlay=x=main_w-overlay_w-10:y=main_h-overlay_h-10";
            } else {
                filterComplex = "[0:v]scale=" + SCALE;
            }
        }

        List<String> inputCmd = new ArrayList<>();
        inputCmd.add("-y");
        inputCmd.add("-ignore_loop");
        inputCmd.add("0");
        inputCmd.add("-i");
        inputCmd.add(videoPath);
        inputCmd.add("-i");
        inputCmd.add(soundPath);
        if (!noVideoInput) {
            inputCmd.add("-i");
            inputCmd.add(logoPath);
        }

        inputCmd.add("-filter_complex");
        inputCmd.add(filterComplex);

        // Shared encoder settings: x264 at the fastest preset and CRF 27, 1000k video, AAC audio
        // at 192k, and yuv420p pixels.
        inputCmd.add("-c:v");
        inputCmd.add("libx264");
        inputCmd.add("-tune");
        inputCmd.add("fastdecode");
        inputCmd.add("-crf");
        inputCmd.add("27");
        inputCmd.add("-preset");
        inputCmd.add("ultrafast");
        inputCmd.add("-c:a");
        inputCmd.add("aac");
        inputCmd.add("-b:a");
        inputCmd.add("192k");
        inputCmd.add("-b:v");
        inputCmd.add("1000k");
        inputCmd.add("-pix_fmt");
        inputCmd.add("yuv420p");
        // The computed duration cuts the output, since a looped input can run indefinitely.
        inputCmd.add("-t");
        inputCmd.add(duration);
        inputCmd.add(sanitizePath(outputVideo.getCanonicalPath()));

        return getFfmpegCommand(inputCmd);
    }

    /**
     * The video is repeated as inputs 0..n-1, where n is the loop count, the sound is input n and
     * the logo is input n+1; the graph refers to exactly these indexes.
     */
    public static String combineMP4AndSound(String videoPath, String soundPath, int videoDuration,
                                            int soundDuration, String logoPath,
                                            File outputVideo, boolean noVideoInput, boolean hasSound, boolean fullQuality) throws Exception{
        String filterComplex = "", duration;
        StringBuilder videoInputs = new StringBuilder();
        StringBuilder soundInputs = new StringBuilder();

        duration = String.valueOf(ImageUtil.getDurationInSecondsDouble(
                Math.max(videoDuration, soundDuration), noVideoInput));

        // Repeat the video so that it covers a longer sound
        int soundLoopTimes = 1;
        if (videoDuration > 0 && soundDuration > 0 && soundDuration > videoDuration) {
            // Rounded up so the copies cover the whole sound; -t cuts the rest. For example, a
            // 4000 ms video and a 10000 ms sound give 3 copies.
            soundLoopTimes = (soundDuration + videoDuration - 1) / videoDuration;
        }

        List<String> inputCmd = new ArrayList<>();
        inputCmd.add("-y");
        // Add Video and define inputs
        for (int j = 0; j < soundLoopTimes; j++) {
            // Two label lists are built in parallel: '[j:0]' for a video-only concat, and
            // '[j:v][j:a]' pairs for a concat that also joins each copy's own audio.
            inputCmd.add("-i");
            inputCmd.add(videoPath);
            videoInputs.append("[");
            videoInputs.append(j);
            videoInputs.append(":0]");

            soundInputs.append("[");
            soundInputs.append(j);
            soundInputs.append(":v]");
            soundInputs.append("[");
            soundInputs.append(j);
            soundInputs.append(":a]");
        }

        if (noVideoInput) {
            String scaleDimension = SCALE;
            if (fullQuality) {
                scaleDimension = "trunc(iw/2)*2:trunc(ih/2)*2";
            }

            // The copies' audio is concatenated along with the video and then mixed with the sound
            // input; 3 copies give
            // '[0:v][0:a][1:v][1:a][2:v][2:a]concat=n=3:v=1:a=1[v][a];[v]scale=1080:-2;[a][3:0]amix'.
            // Inside this branch the conditional pieces always take their hasSound form.
            if (hasSound) {
                filterComplex = soundInputs.toString() + "concat=n=" + soundLoopTimes +
                        (hasSound ? ":v=1:a=1" : ":v=1:a=0") +
                        ((hasSound) ? "[v][a];[v]" : "[v]") + "scale=" + scaleDimension;

                // Add sound
                if (hasSound) {
                    filterComplex += ((hasSound) ? ";[a][" + soundLoopTimes + ":0]amix" : "");
                }
            } else {
                // Video-only concat, e.g. '[0:0][1:0]concat=n=2:v=1:a=0[v];[v]scale=1080:-2'; the
                // audio is picked by -map further down.
                filterComplex = videoInputs.toString() + "concat=n=" + soundLoopTimes +
                        ":v=1:a=0[v];[v]scale=" + scaleDimension;
            }
        } else {
            if (hasSound) {
                filterComplex = soundInputs.toString() + "concat=n=" + soundLoopTimes + ":v=1:a=1[v][a];" +
                        "[v]scale=" + SCALE + ";[a][" + soundLoopTimes + ":0]amix";

                if (logoPath != null) {
                    filterComplex = soundInputs.toString() + "concat=n=" + soundLoopTimes + ":v=1:a=1[v][a];" +
                            "[v]scale=" + SCALE + ",overlay=x=main_w-overlay_w-10:y=main_h-overlay_h-10;" +
                            "[a][" + soundLoopTimes + ":0]amix";
                }
            } else {
                filterComplex =  videoInputs.toString() + "concat=n=" + soundLoopTimes +
                        ":v=1:a=0[v];[v]scale=" + SCALE;

                if (logoPath != null) {
                    filterComplex =  videoInputs.toString() + "concat=n=" + soundLoopTimes +
                            ":v=1:a=0[v];[v]scale=" + SCALE + ",overlay=x=main_w-overlay_w-10:y=main_h-overlay_h-10";
                }
            }
        }

        // Add sound and logo
        inputCmd.add("-i");
        inputCmd.add(soundPath);
        if (!noVideoInput) {
            inputCmd.add("-i");
            inputCmd.add(logoPath);
        }

        inputCmd.add("-filter_complex");
        inputCmd.add(filterComplex);
        // Without the copies' audio in the graph, the sound input at index n is mapped as the
        // audio track.
        if (!hasSound) {
            inputCmd.add("-map");
            inputCmd.add(soundLoopTimes + ":a");
        }

        inputCmd.add("-c:v");
        inputCmd.add("libx264");
        inputCmd.add("-tune");
        inputCmd.add("fastdecode");
        inputCmd.add("-crf");
        inputCmd.add("27");
        inputCmd.add("-preset");
        inputCmd.add("ultrafast");
        inputCmd.add("-c:a");
        inputCmd.add("aac");
        inputCmd.add("-b:a");
        inputCmd.add("192k");
        inputCmd.add("-b:v");
        inputCmd.add("1000k");
        inputCmd.add("-pix_fmt");
        inputCmd.add("yuv420p");
        inputCmd.add("-t");
        inputCmd.add(duration);
        inputCmd.add(sanitizePath(outputVideo.getCanonicalPath()));

        return getFfmpegCommand(inputCmd);
    }

    /**
     * Inputs are ordered as pictures 0..I-1, then sounds I..I+S-1, then the logo when there is a
     * video input, then the GIF. The GIF overlay graph refers to input I+S, which matches this
     * order because that graph is built only when there is no video input, so no logo input comes
     * before the GIF.
     */
    public static String combinePictureAndSound(ArrayList<SelectedItem> imagePaths, ArrayList<SelectedItem> soundItems,
                                                int soundDuration, String logoPath, File outputVideo,
                                                boolean noVideoInput, boolean isVideoFrameRateLow,
                                                boolean fullQuality, String gif, boolean crossfade ) throws Exception{
        String resultVideo = outputVideo.getCanonicalPath();
        String filterComplexArray[];
        String duration;

        duration = String.valueOf(ImageUtil.getDurationInSecondsDouble(soundDuration, noVideoInput));
        filterComplexArray = getPictureInputFilterComplex(imagePaths, soundItems, logoPath, noVideoInput,
                fullQuality, gif, crossfade);

        List<String> inputCmd = new ArrayList<>();
        inputCmd.add("-y");
        inputCmd.addAll(getPictureInputCommand(imagePaths, isVideoFrameRateLow, gif));
        inputCmd.addAll(getAudioInputCommand(soundItems));
        if (!noVideoInput) {
            inputCmd.add("-i");
            inputCmd.add(logoPath);
        }
        if (gif != null) {
            inputCmd.add("-ignore_loop");
            inputCmd.add("0");
            inputCmd.add("-i");
            inputCmd.add(gif);
        }
        inputCmd.add("-filter_complex");
        inputCmd.add(filterComplexArray[0]);

        // 1 sound
        if (imagePaths.size() > 1 && soundItems.size() == 1) {
            // Add sound
            inputCmd.add("-map");
            // The sound is input I, the picture count, so three pictures map '3:a'. Once any -map
            // is given, FFmpeg selects no other streams by itself, so the labeled video output
            // must be mapped too.
            inputCmd.add(imagePaths.size() + ":a");

            if (noVideoInput && gif == null) {
                inputCmd.add("-map");
                inputCmd.add(filterComplexArray[1]);
            }
         // Sound greater than 1
        } else if(soundItems.size() > 1) {
            // 'outv' is present when the graph's last video output had to be named; otherwise the
            // graph already ends in the video label, and that label is mapped instead.
            if (filterComplexArray[0].contains("outv")) {
                inputCmd.add("-map");
                inputCmd.add("\"[outv]\"");
            } else if (gif == null) {
                inputCmd.add("-map");
                inputCmd.add(filterComplexArray[1]);
            }
            inputCmd.add("-map");
            inputCmd.add("\"[outa]\"");
        }

        inputCmd.add("-c:v");
        inputCmd.add("libx264");
        inputCmd.add("-tune");
        // stillimage tuning suits inputs that are looped pictures, unlike the fastdecode setting
        // of the other builders.
        inputCmd.add("stillimage");
        inputCmd.add("-crf");
        inputCmd.add("27");
        inputCmd.add("-preset");
        inputCmd.add("ultrafast");
        inputCmd.add("-c:a");
        inputCmd.add("aac");
        inputCmd.add("-b:a");
        inputCmd.add("192k");
        inputCmd.add("-b:v");
        inputCmd.add("1000k");
        inputCmd.add("-pix_fmt");
        inputCmd.add("yuv420p");
        inputCmd.add("-t");
        inputCmd.add(duration);
        inputCmd.add(sanitizePath(resultVideo));

        return getFfmpegCommand(inputCmd);
    }

    /**
     * Returns the graph and the label of its video output, each wrapped in double quotes so that
     * each stays one token. The label starts as '[video]' and becomes the last crossfade output
     * when crossfading.
     */
    private static String[] getPictureInputFilterComplex(ArrayList<SelectedItem> imagePaths, ArrayList<SelectedItem> soundItems,
                                                         String logoPath, boolean noVideoInput,
                                                         boolean fullQuality, String gif, boolean crossfade) {
        int imageLength = imagePaths.size();
        int soundLength = soundItems.size();

        String scaleDimension = SCALE;
        String inputVideoMap = "[video]";

        StringBuilder inputsWithLabel = new StringBuilder();

        String filterComplex = "";

        if (imageLength == 1) {
            if (noVideoInput && fullQuality) {
                scaleDimension = "trunc(iw/2)*2:trunc(ih/2)*2";
            }
            filterComplex = "[0:v]scale=" + scaleDimension;
        } else {
            scaleDimension = SCALE_720;
            if (noVideoInput && fullQuality) {
                scaleDimension = SCALE_1080;
            }

            StringBuilder resizeImage = new StringBuilder();
            StringBuilder offsetFilter = new StringBuilder();
            StringBuilder inputVideoWithLabel = new StringBuilder();
            int sum = 0;

            if (noVideoInput && crossfade) {
                for (int j = 0; j < imageLength; j++) {
                    SelectedItem imageItem = imagePaths.get(j);

                    // Each picture is fitted inside the box keeping its aspect ratio, padded to
                    // the box with the image centred, and given square pixels, so that all inputs
                    // match in size.
                    resizeImage.append("[");
                    resizeImage.append(j);
                    resizeImage.append(":v]");
                    resizeImage.append("scale=");
                    resizeImage.append(scaleDimension);
                    resizeImage.append(":force_original_aspect_ratio=decrease,");

                    resizeImage.append("pad=");
                    resizeImage.append(scaleDimension);
                    resizeImage.append(":(ow-iw)/2:(oh-ih)/2,");
                    resizeImage.append("setsar=1");
                    resizeImage.append("[v");
                    resizeImage.append(j);
                    resizeImage.append("];");

                    if (j != imageLength - 1) {
                        // Each 1-second fade overlaps the next picture, so an offset adds the
                        // shown picture's length minus 1; for lengths 5, 4 and 6 the chain is
                        // '[v0][v1]xfade...offset=4[vf0];[vf0][v2]xfade...offset=7[vf1]'.
                        sum += imageItem.getEnd() - imageItem.getStart() - 1;
                        if (j == 0) {
                            offsetFilter.append("[v0][v1]");
                        } else {
                            offsetFilter.append("[vf");
                            offsetFilter.append((j - 1));
                            offsetFilter.append("][v");
                            offsetFilter.append((j + 1));
                            offsetFilter.append("]");
                        }

                        offsetFilter.append("xfade=transition=fade:duration=1:offset=");
                        offsetFilter.append(sum);
                        offsetFilter.append("[vf");
                        offsetFilter.append(j);
                        offsetFilter.append("]");

                        // No separator follows the last fade, and its output becomes the video
                        // label; with two pictures that label is [vf0].
                        if (j != imageLength - 2) {
                            offsetFilter.append(";");
                        } else {
                            inputVideoMap = "[vf" + j + "]";
                        }
                    }
                }

                filterComplex = resizeImage.toString() + offsetFilter.toString();
            } else {
                // Same fit-and-pad pass, then a plain concat whose output is labeled only without
                // a video input, e.g. '[v0][v1]concat=n=2:v=1[video]'.
                for (int j = 0; j < imagePaths.size(); j++) {
                    resizeImage.append("[");
                    resizeImage.append(j);
                    resizeImage.append(":v]");
                    resizeImage.append("scale=");
                    resizeImage.append(scaleDimension);
                    resizeImage.append(":force_original_aspect_ratio=decrease,");

                    resizeImage.append("pad=");
                    resizeImage.append(scaleDimension);
                    resizeImage.append(":(ow-iw)/2:(oh-ih)/2,");
                    resizeImage.append("setsar=1");
                    resizeImage.append("[v");
                    resizeImage.append(j);
                    resizeImage.append("];");

                    inputsWithLabel.append("[v");
                    inputsWithLabel.append(j);
                    inputsWithLabel.append("]");
                }

                inputVideoWithLabel.append(inputsWithLabel);
                inputVideoWithLabel.append("concat=n=");
                inputVideoWithLabel.append(imageLength);
                inputVideoWithLabel.append(":v=1");
                if (noVideoInput) {
                    inputVideoWithLabel.append(inputVideoMap);
                }


                filterComplex = resizeImage.toString() + inputVideoWithLabel.toString();
            }
        }

        // scale2ref sizes the GIF at input I+S to a tenth of the video width with an even,
        // aspect-keeping height, and overlay places it 10 pixels inside the bottom-right corner.
        // The '[video]' label is added first if the graph has not yet named its output.
        if (noVideoInput && gif != null) {
            filterComplex = filterComplex + (inputVideoMap.equals("[video]") && !filterComplex.contains(inputVideoMap) ? inputVideoMap : "") +
                    (!filterComplex.endsWith(";") ? ";" : "") +
                    "[" + (imagePaths.size() + soundItems.size())  + ":v]" + inputVideoMap +
                    "scale2ref=iw*0.1:-2[logo1][base];" +
                    "[base][logo1]overlay=x=main_w-overlay_w-10:y=main_h-overlay_h-10";
        }

        if (!noVideoInput && logoPath != null) {
            filterComplex = filterComplex + inputVideoMap + "," +
                    inputVideoMap + "overlay=x=main_w-overlay_w-10:y=main_h-overlay_h-10";
        }
        if (soundLength > 1) {
            StringBuilder inputAudioMap = new StringBuilder();

            // Sound s is input I+s, so two pictures and two sounds give
            // '[2:a][3:a]concat=n=2:v=0:a=1[outa]'; the preceding video output is named [outv]
            // unless the graph already ends with the video label.
            for (int s = 0; s < soundItems.size(); s++) {
                inputAudioMap.append("[");
                inputAudioMap.append(s + imagePaths.size());
                inputAudioMap.append(":a]");
            }

            filterComplex = filterComplex + (!filterComplex.endsWith(inputVideoMap) ? "[outv];" : ";") +
                    inputAudioMap + "concat=n=" + soundLength + ":v=0:a=1[outa]";
        }

        return new String[] { "\"" + filterComplex + "\"", "\"" + inputVideoMap + "\"" };
    }

    /**
     * With several pictures, each looped still gets a -t of end minus start so the pictures play
     * in turn, at 2 fps when a low frame rate is requested without a GIF and 30 fps otherwise. A
     * single picture gets no -t, so the output -t sets its length.
     */
    private static ArrayList<String> getPictureInputCommand(ArrayList<SelectedItem> imagePaths,
                                                            boolean isLowFrameRate,
                                                            String gif) {
        ArrayList<String> inputCmd = new ArrayList<>();
        for (SelectedItem imageItem : imagePaths) {
            inputCmd.add("-loop");
            inputCmd.add("1");

            if(imagePaths.size() > 1) {
                inputCmd.add("-framerate");
                inputCmd.add(isLowFrameRate && gif == null ? "2" : "30");
                inputCmd.add("-t");
                inputCmd.add((imageItem.getEnd() - imageItem.getStart()) + "");
            } else if (isLowFrameRate) {
                if (gif == null) {
                    inputCmd.add("-framerate");
                    inputCmd.add("2");
                }
            }

            inputCmd.add("-i");

            inputCmd.add(sanitizePath(imageItem.getPath()));
        }
        return inputCmd;
    }

    /**
     * Inputs keep list order, so sound s sits at index I+s. Silent items come from the lavfi
     * anullsrc source, and -t before -i limits each input to the item's duration.
     */
    private static ArrayList<String> getAudioInputCommand(ArrayList<SelectedItem> soundItems) {
        ArrayList<String> inputCmd = new ArrayList<>();
        for (SelectedItem soundItem : soundItems) {
            if (soundItem.isSilent()) {
                inputCmd.add("-f");
                inputCmd.add("lavfi");
                inputCmd.add("-t");
                inputCmd.add(soundItem.getDuration() + "");
                inputCmd.add("-i");
                inputCmd.add("anullsrc");
            } else {
                inputCmd.add("-t");
                inputCmd.add(soundItem.getDuration() + "");
                inputCmd.add("-i");

                inputCmd.add(sanitizePath(soundItem.getPath()));
            }
        }
        return inputCmd;
    }
}
