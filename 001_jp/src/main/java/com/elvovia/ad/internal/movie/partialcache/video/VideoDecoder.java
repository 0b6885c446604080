/*
 * Drives one video MediaCodec for a VideoPlayer host through a small state machine. start creates
 * and starts the codec wrapper. Input callbacks pull samples from the player's video SampleQueue
 * and rewrite them into codec buffers. Output callbacks drop frames before startTime until one is
 * shown and the player is told the decoder has started. After that, decoded frames wait in
 * pendingOutputs until seekTo picks the one to render, and release tears the codec down. The input
 * and output callbacks first check the state and that the calling wrapper is the current one. The
 * host must be a VideoPlayer, since it is cast to one wherever it is used.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.PlayerError;
import com.elvovia.ad.internal.movie.MovieErrorListener;
import com.elvovia.ad.internal.movie.partialcache.MediaSample;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.InputBuffer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.MediaCodecWrapper;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.MediaCodecWrapperImpl;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.OutputBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public final class VideoDecoder implements MediaCodecWrapper.Listener {
    public interface Host {
    }

    // VideoPlayerを初期化したときの状態
    static final int AWAITING_START = 1;
    // VideoPlayer.startを呼び出した後、実際にMediaCodecが起動するのを待っている状態
    private static final int AWAITING_CODEC_START = 2;
    // 起動完了後、VideoPlayerが呼び出すseekToメソッドを待ち受けている状態
    static final int AWAITING_SEEK = 3;
    // seekToメソッドが呼ばれるとこの状態になる
    // この状態では、ビデオコーデックはoutputBufferを返して、seekTimeより前のフレームを飛ばす処理を裏で行う
    static final int AWAITING_POST_SEEK = 4;
    // releaseを呼び出した後、MediaCodecがreleaseされるのを待っている状態
    static final int AWAITING_RELEASE = 5;
    // 最終的な状態
    static final int DONE = 6;

    // フォーマット
    @NonNull
    public final MediaFormat format;
    // コーデックのコールバックを受けるハンドラ
    @NonNull
    public final Handler handler;
    // host:親 VideoPlayer
    @NonNull
    public final Host host;
    // コーデックラッパー
    @Nullable
    public MediaCodecWrapper codecWrapper;
    // ステート、状態
    public int state;
    /**
     * Presentation time in microseconds of the first frame to show; output before it is released
     * unrendered while the codec starts.
     */
    public long startTime;
    /**
     * Latest time passed to seekTo; while nothing is pending, frames earlier than this are
     * rendered as soon as they are decoded.
     */
    public long lastSeekTime;//シークタイム
    // pendingOutputs:保留アウトプット。
    @NonNull
    public final ArrayDeque pendingOutputs;

    public VideoDecoder(@NonNull MediaFormat format, @NonNull Handler handler, @NonNull Host host) {
        this.format = format;
        this.handler = handler;
        this.host = host;
        this.state = VideoDecoder.AWAITING_START;
        this.lastSeekTime = 0;
        // pendingOutputs holds decoded OutputBuffer objects in arrival order until seekTo chooses
        // which of them to render.
        this.pendingOutputs = new ArrayDeque();
    }

    /**
     VideoDecoderを開始し、対応するメディアコーデックラッパーを作る
     codec:コーデック
     */
    public final void start(
            @NonNull Surface surface,
            long startTime) {
        // start runs only from AWAITING_START, so a second call before release is ignored.
        if (this.state != AWAITING_START) {
            return;
        }
        // AWAITING_CODEC_START:VideoPlayer.startを呼び出した後、実際にMediaCodecが起動するのを待っている状態
        // メディアのフォーマットから、内容をMediaCodec.createDecoderByTypeでデコードするもののタイプを決める
        this.state = AWAITING_CODEC_START;
        MediaCodec codec;
        try {
            // The decoder type comes from the format's MIME string. If creation fails, the error
            // goes to the player's listener, codecWrapper is not assigned and the state stays
            // AWAITING_CODEC_START.
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (Exception e) {
            VideoPlayer videoPlayer = (VideoPlayer) this.host;
            ((MovieErrorListener) videoPlayer.listener).onError(
                    new PlayerError(ErrorCode.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED, null, e, null));
            return;
        }

        // The wrapper gets this decoder as its listener and the handler's looper. startTime is
        // stored before the codec starts, so the first output callback can compare against it.
        this.codecWrapper = new MediaCodecWrapperImpl(codec, this, handler.getLooper());
        this.startTime = startTime;
        this.codecWrapper.start(this.format, surface);
    }

    /**
     上位のホストにあたるVideoPlayerにエラーを伝え、AWAITING_RELEASE状態に遷移
     */
    @Override
    public final void onError(
            @NonNull PlayerError error) {
        // Only the first error in a live state is forwarded. The move to AWAITING_RELEASE makes
        // later input and output callbacks return early and makes release finish in DONE.
        if (this.state != AWAITING_RELEASE && this.state != DONE) {
            this.state = AWAITING_RELEASE;
            VideoPlayer videoPlayer = (VideoPlayer) this.host;
            ((MovieErrorListener) videoPlayer.listener).onError(
                    new PlayerError(ErrorCode.VIDEO_DECODER_ERROR_CODEC_FAILED, null, null, error));
        }
    }

    @Override
    public final void onOutputFormatChanged(
            @NonNull MediaCodecWrapper codec,
            @NonNull MediaFormat format) {
    }

    /**
     入力バッファにサンプルを書き込んでコーデックへ渡す
     */
    @Override
    public final boolean onInputBufferAvailable(
            @NonNull
            MediaCodecWrapper codec,
            @NonNull
            InputBuffer inputBuffer) {
        // No input is fed before start or once release or an error has begun; returning false
        // leaves the buffer unqueued.
        if (this.state == AWAITING_START || this.state == AWAITING_RELEASE || this.state == DONE) {
            return false;
        }
        // codecWrapperはstartでセットされている
        if (this.codecWrapper != codec) {
            return false;
        }
        VideoPlayer player = (VideoPlayer) this.host;
        // next moves the sample onto the queue's played list, so a rewind can feed it again. An
        // empty queue leaves this buffer unqueued.
        MediaSample sample = player.mediaSource.videoSamples.next();// 次のサンプルへ
        if (sample == null) {
            return false;
        } else {
            int dataSize;
            try {
                ByteBuffer outputBuffer = inputBuffer.buffer;
                ByteBuffer sampleBuffer = ByteBuffer.wrap(sample.data, sample.offset, sample.length);
                ((Buffer) outputBuffer).rewind();
                // Each unit in the sample is a 4-byte big-endian length followed by that many
                // bytes, and the loop writes a 4-byte start code in place of each length. Example:
                // 00 00 00 03 AA BB CC 00 00 00 01 DD becomes 00 00 00 01 AA BB CC 00 00 00 01 DD,
                // still 12 bytes.
                while (sampleBuffer.position() < sampleBuffer.limit()) {
                    int size = sampleBuffer.getInt();
                    // H.264 のスタートコード
                    byte[] headerBytes = {0x00, 0x00, 0x00, 0x01};
                    outputBuffer.put(headerBytes);
                    // wrap keeps the whole backing array and starts the position at sample.offset,
                    // so position() indexes array() directly.
                    outputBuffer.put(sampleBuffer.array(), sampleBuffer.position(), size);
                    ((Buffer) sampleBuffer).position(sampleBuffer.position() + size);
                }
                // The bytes written so far become the readable range, from position 0 to dataSize.
                dataSize = outputBuffer.position();
                ((Buffer) outputBuffer).position(0);
                ((Buffer) outputBuffer).limit(dataSize);
            } catch (Exception e) {
                // A failed write, such as a unit that does not fit in the codec buffer, is
                // reported through onError, which moves the decoder to AWAITING_RELEASE.
                onError(new PlayerError(ErrorCode.VIDEO_DECODER_ERROR_INPUT_BUFFER_WRITE_FAILED, e));
                return true;
            }
            this.codecWrapper.queueInputBuffer(inputBuffer, sample, dataSize);
            return true;
        }
    }

    @Override
    public final void onOutputBufferAvailable(
            @NonNull
            MediaCodecWrapper codec,
            @NonNull
            OutputBuffer outputBuffer) {
        if (this.state == AWAITING_START || this.state == AWAITING_RELEASE || this.state == DONE) {
            return;
        }
        if (this.codecWrapper != codec) {
            return;
        }
        if (outputBuffer.isEndOfStream()) {
            return;
        }
        // Until a frame is shown, earlier frames are dropped. Example: with startTime 2,000,000
        // µs, a frame at 1,966,667 is released unrendered. The frame at 2,000,000 is rendered,
        // moves the state to AWAITING_SEEK and posts a DecoderStartedCallback to the player's
        // handler.
        if (this.state == AWAITING_CODEC_START) {
            // 開始時刻より前のフレームか
            if (outputBuffer.presentationTimeUs() < startTime) {
                // 表示せずリリース
                this.codecWrapper.releaseOutputBuffer(outputBuffer, false);
            } else {
                this.codecWrapper.releaseOutputBuffer(outputBuffer, true);
                this.state = AWAITING_SEEK;
                VideoPlayer videoPlayer = (VideoPlayer) this.host;
                DecoderStartedCallback callback = new DecoderStartedCallback(videoPlayer);
                videoPlayer.handler.post(new VideoPlayerRunnable(videoPlayer, callback));
            }
        } else {
            // Once any frame is pending, later frames join the queue too, keeping it in arrival
            // order. A frame before lastSeekTime is rendered at once only while the queue is
            // empty.
            if (this.pendingOutputs.isEmpty()
                    && outputBuffer.presentationTimeUs() < this.lastSeekTime) {
                this.codecWrapper.releaseOutputBuffer(outputBuffer, true);
            } else {
                this.pendingOutputs.addLast(outputBuffer);
            }
        }
    }

    /**
     シーク位置を更新し、それより前の保留フレームを処理する
     */
    public final void seekTo(
            long newTimeMicro) {
        // Seeking is accepted only after the first frame has been shown and before release;
        // repeated seeks stay in AWAITING_POST_SEEK.
        if (this.state != AWAITING_SEEK && this.state != AWAITING_POST_SEEK) {
            return;
        }
        this.state = AWAITING_POST_SEEK;
        this.lastSeekTime = newTimeMicro;
        // The new time is recorded even when nothing is pending, so later output callbacks compare
        // against it.
        if (this.pendingOutputs.isEmpty()) {
            return;
        }
        OutputBuffer outputBuffer =
                (OutputBuffer) this.pendingOutputs.peekFirst();
        // outputbufferの持つ時間と引数の時間の大小比較
        if (outputBuffer.presentationTimeUs() >= newTimeMicro) {
            // Nothing is released when the oldest pending frame is at or after the seek time.
            return;
        }
        // Example with times in ms: pending 0, 33, 66 and 100 with seekTo(70) releases 0 and 33
        // unrendered, renders 66 and leaves 100 pending.
        outputBuffer =
                (OutputBuffer) this.pendingOutputs.pollFirst();
        // newTimeMicroより前のフレームは、最後の一つを除いて表示せずにリリースする
        while (!this.pendingOutputs.isEmpty()) {
            OutputBuffer nextBuffer =
                    (OutputBuffer) this.pendingOutputs.peekFirst();
            if (nextBuffer.presentationTimeUs() >= newTimeMicro) {
                break;
            }
            this.codecWrapper.releaseOutputBuffer(outputBuffer, false);
            outputBuffer =
                    (OutputBuffer) this.pendingOutputs.pollFirst();
        }
        this.codecWrapper.releaseOutputBuffer(outputBuffer, true);
        return;
    }

    /**
     コーデックを解放する
     */
    public final void release() {
        // Release does nothing before start or once DONE. From AWAITING_RELEASE it ends in DONE;
        // from any other state it returns to AWAITING_START, so start can run again.
        if (this.state == AWAITING_START || this.state == DONE) {
            return;
        } else if (this.state == AWAITING_RELEASE) {
            this.state = DONE;
        } else {
            this.state = AWAITING_START;
        }
        if (this.codecWrapper != null) {
            this.codecWrapper.release();
            this.codecWrapper = null;
        }
        // The pending frames are dropped from the queue after the wrapper has been released.
        this.pendingOutputs.clear();
        return;
    }
}
