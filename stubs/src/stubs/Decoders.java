/*
 * Registers H.264 and AAC decoders with Robolectric, first clearing Media3's decoder cache so
 * later lookups see them.
 */
package stubs;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Host set-up: the H.264 and AAC decoders a phone has, as pass-through codecs. */
public final class Decoders {
    private Decoders() {}

    public static void install() {
        MediaCodecUtil.clearDecoderInfoCache();
        add("test.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, new CodecProfileLevel[]{
                level(CodecProfileLevel.AVCProfileBaseline), level(CodecProfileLevel.AVCProfileMain),
                level(CodecProfileLevel.AVCProfileHigh)}, CodecCapabilities.COLOR_FormatYUV420Flexible);
        add("test.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, new CodecProfileLevel[0], 0);
        ShadowMediaCodec.addDecoder("test.avc.decoder",
                new ShadowMediaCodec.CodecConfig(200_000, 200_000, (in, out) -> out.put(in)));
        // DefaultAudioSink wants PCM out of the audio decoder: 4096 silent bytes an input.
        ShadowMediaCodec.addDecoder("test.aac.decoder",
                new ShadowMediaCodec.CodecConfig(200_000, 200_000, (in, out) -> {
                    // Input is skipped unread, so unlike a real AAC decoder, the output ignores
                    // the stream.
                    in.position(in.limit());
                    out.put(new byte[4096]);
                }));
    }

    private static CodecProfileLevel level(int profile) {
        CodecProfileLevel l = new CodecProfileLevel();
        l.profile = profile;
        l.level = CodecProfileLevel.AVCLevel51;
        return l;
    }

    private static void add(String name, String mime, CodecProfileLevel[] levels, int color) {
        MediaFormat f = new MediaFormat();
        f.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(f)
                        .setProfileLevels(levels)
                        .setColorFormats(color == 0 ? new int[0] : new int[]{color}).build())
                .build());
    }
}
