/*
 * Creates a NotificationCompat.Builder filled from the media session's current metadata. The
 * title, subtitle, description and icon bitmap come from the description. Tapping the notification
 * opens the session activity and dismissing it sends a media-button stop. The returned builder can
 * then be configured further before the notification is built.
 */
package org.velnerix;

import android.content.Context;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

class MediaNotificationBuilder {
    static NotificationCompat.Builder createNotificationBuilder(Context context,
                                                                MediaSessionCompat session) {
        MediaControllerCompat controller = session.getController();
        // The session must already have metadata; this line reads it without a null check.
        MediaDescriptionCompat description = controller.getMetadata().getDescription();

        // No channel id is passed to this builder.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setLargeIcon(description.getIconBitmap())
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                        PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        return notificationBuilder;
    }
}
