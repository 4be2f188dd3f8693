/*
 * Describes one recorded DVR clip, with its start time and duration stored as nanosecond counts.
 * The methods turn those counts into threeten Duration and UTC ZonedDateTime values and format
 * them for display and file names. compareTo sorts clips by start time.
 */
package com.branetra.smsdk.response;

import android.support.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.concurrent.TimeUnit;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

@JsonObject
public class DVRClipData implements Comparable<DVRClipData> {

    private static DateTimeFormatter CLIP_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH:mm:ss");
    private static DateTimeFormatter CLIP_DURATION_FORMATTER = DateTimeFormatter.ofPattern("mm:ss");
    /**
     * LLLL is the stand-alone month name, and hh with a gives a 12-hour clock with AM or PM. The
     * month text follows the default locale.
     */
    private static DateTimeFormatter CLIP_FANCY_DATETIME_FORMATTER = DateTimeFormatter.ofPattern("'Clip from' LLLL dd, yyyy 'at' hh:mm a");
    private static DateTimeFormatter FILE_NAME_FORMATTER = DateTimeFormatter.ofPattern("'DVRClip_'yyyy-MM-dd_HH.mm.ss");

    @JsonField(name = "camera_id")
    public int cameraId;
    @JsonField(name = "unix_date_ns")
    public long clipDateUnixNano;
    @JsonField(name = "duration_ns")
    public long clipDurationNano;

    @JsonField(name = "camera")
    public String dvrCameraName;
    @JsonField
    public String id;

    public Duration duration() {
        return Duration.ofNanos(clipDurationNano);
    }
    public ZonedDateTime clipStartTime() {
        // TimeUnit.convert truncates, so anything below a millisecond is dropped: 1500000999 ns
        // becomes 1500 ms.
        long millis = TimeUnit.MILLISECONDS.convert(clipDateUnixNano, TimeUnit.NANOSECONDS);
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC);
    }

    public String getFancyName() {
        // The text is formatted in UTC, because clipStartTime is fixed to that offset.
        return clipStartTime().format(CLIP_FANCY_DATETIME_FORMATTER);
    }
    public String getFileName() {
        // Returns the name without an extension; getExtension supplies that part separately.
        return clipStartTime().format(FILE_NAME_FORMATTER);
    }

    @Override
    public String toString() {

        final String clipDataMessage = "%s %d:%d";
        // withZone makes the formatter show the instant in the device's default zone, so this date
        // can differ from the UTC text in getFancyName.
        String date = CLIP_DATE_TIME_FORMATTER.withZone(ZoneId.systemDefault()).format(clipStartTime());
        Duration duration = duration();
        long minutes = duration.toMinutes();
        Duration remaining = duration.minusMinutes(minutes);
        // The parts are not zero-padded: a 125-second clip gives minutes 2 and seconds 5, which
        // prints as 2:5.
        long seconds = remaining.getSeconds();

        return String.format(clipDataMessage, date, minutes, seconds);
    }

    public String getExtension() { return ".mp4"; }

    @Override
    public int compareTo(@NonNull DVRClipData another) {
        // Sorts in ascending start time. Clips with the same timestamp compare as 0 whatever their
        // other fields.
        if(this.clipDateUnixNano < another.clipDateUnixNano) {
            return -1;
        }
        if(this.clipDateUnixNano == another.clipDateUnixNano) {
            return 0;
        }

        return 1;
    }
}
