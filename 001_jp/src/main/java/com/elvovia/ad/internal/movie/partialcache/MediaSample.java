/*
 * Plain mutable holder for a downloaded sample; callers set and read the three public fields
 * directly, with no checks.
 */
package com.elvovia.ad.internal.movie.partialcache;

/**
 ダウンロード済みの音声・映像サンプル
 flags：MediaCodecのフラグ（0x1は同期フラグ）
 timeUs：PTS値
 isLast：ラストサンプル
 */
public final class MediaSample {
    public int flags;
    public long timeUs;
    public boolean isLast;
}
