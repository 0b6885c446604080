/*
 * Holds the downloaded samples of one track in two deques. add appends to pending, next moves the
 * head of pending onto played, and rewind moves played back in front of pending so the same
 * samples can be fed again. next records the time of the latest key frame it hands out, and trim
 * uses that time to drop played samples before it, so a later rewind restarts at that key frame.
 * lastTime and endOfStream describe the most recent add, and clear resets everything for reuse.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import android.media.MediaCodec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.movie.partialcache.MediaSample;

import java.util.ArrayDeque;

/**
 ダウンロード済み音声・映像バッファーの管理
 SampleQueue：サンプルキュー
 pending：保留
 played：再生済み
 trimmedTime：カットした時間
 keyTime：キータイム
 */
public final class SampleQueue {

    // 保留中のサンプルの配列
    @NonNull
    public ArrayDeque<MediaSample> pending = new ArrayDeque<>();

    // 再生済みサンプルの配列
    @NonNull
    public ArrayDeque<MediaSample> played = new ArrayDeque<>();
    // 最後にトリミングしたときのkeyTime
    public long trimmedTime = 0;
    // このqueueに格納されているサンプルのうち、currentTimeの次に来る可能性のある最大のPTS値
    public long keyTime = 0;
    // trueになったらラストサンプル
    public boolean endOfStream = false;
    // 最後に追加したサンプルのPTS値。
    public long lastTime = 0;

    /**
     メディアサンプルの取得
     MediaSampleを取得
     */
    @Nullable
    public final MediaSample next() {
        // The sample is moved, not copied, so it stays reachable from played for a later rewind.
        MediaSample sample = pending.pollFirst();// 先頭の要素を取得して削除。無い場合はnull
        if (sample == null) {// サンプルなし
            return null;
        }
        // SYNC FLAGは0x1。同期フラグでIDRもしくはIフレーム
        if (sample.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
            // keyTime is set only when the sample's flags equal the key-frame flag, so it holds
            // the time of the most recent key frame handed out, which trim uses as its cut point.
            keyTime = sample.timeUs;// キータイム = サンプルの時間
        }
        played.addLast(sample);// 再生済に追加
        return sample;
    }

    /**
     キュークリア（サンプルキュー）
     */
    public final void clear() {
        pending.clear();
        played.clear();
        // 以下初期化
        trimmedTime = 0;
        keyTime = 0;
        endOfStream = false;
        lastTime = 0;
    }

    /**
     カットした時間の調整
     */
    public final void trim(
            long minSampleTime) {// currentTime 
        // すでにkeyTimeでトリミングしている または 与えられたminSampleTimeがkeyTimeより小さい場合は何もしない
        if (keyTime != trimmedTime && keyTime <= minSampleTime) {
            // keyTimeより小さいPTS値を持つサンプルをすべてplayedから削除
            while (!played.isEmpty()) {// 再生済が無くなるまで
                // Example with times in ms: played holds 0, 33, 66, 100 and 133, keyTime is 100
                // and trimmedTime is 0. trim(110) removes 0, 33 and 66 and sets trimmedTime to
                // 100, so a second call does nothing until next returns a newer key frame.
                if (played.peekFirst().timeUs < keyTime) {// 要素の時間 < keyTime
                    // queueの先頭から要素を削除
                    played.pollFirst();
                } else {
                    break;
                }
            }
            // 修正したkeyTimeに更新
            trimmedTime = keyTime;
        }
    }

    /**
     メディアサンプルの追加
     add 加える
     */
    public final void add(@NonNull MediaSample sample) {
        // 保留に追加
        pending.addLast(sample);
        // 最終時刻をサンプルの時刻に更新
        lastTime = sample.timeUs;
        // 最終サンプル？
        if (sample.isLast) {
            endOfStream = true;
        }
    }

    /**
     巻き戻し
     Rewind
     */
    public final void rewind() {
        // Polling from the back and adding to the front keeps the original order: played 100, 133
        // ahead of pending 166 becomes pending 100, 133, 166.
        while (!played.isEmpty()) {// 再生済が存在
            // played配列の最後を取り出して、pending配列の先頭へ追加
            pending.addFirst(played.pollLast());
        }
    }
}
