/*
 * Schedules, stores and delivers reminders for TV programs. showReminderChoices offers lead times
 * for a Program, and scheduleReminder saves a ReminderItem in a serialized list in the private
 * file otvp_reminders.dat and sets an RTC_WAKEUP alarm whose broadcast comes back to onReceive.
 * When the alarm fires, onReceive shows either an alert dialog over the held activity or a
 * status-bar notification, chosen by the static displayMode, and then deletes the stored entry.
 * Every read or write of the stored list through readReminders and writeReminders happens while
 * holding the singleton's monitor, so scheduling, removal, lookup and cancellation do not
 * interleave.
 */
package com.orange.otvp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.orange.otvp.epg.EpgLogoAdapter;
import com.orange.otvp.epg.Program;
import com.orange.owtves.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReminderManager extends BroadcastReceiver
{

    private static ReminderManager instance;
    /**
     * Starts as SHOW_NOTIFICATION; registerAlertActivity and setAlertActivity switch it to
     * SHOW_ALERT_DIALOG, and unregisterAlertActivity switches it back. onReceive reads it each
     * time an alarm fires.
     */
    private static ReminderDisplayMode displayMode = ReminderDisplayMode.SHOW_NOTIFICATION;
    /**
     * Owner activity for both reminder dialogs; showReminderChoices shows nothing while it is
     * null, and unregisterAlertActivity resets only the mode, leaving this reference in place.
     */
    static Activity alertActivity = null;
    public static boolean enabled = false;
    /**
     * PendingIntents created by this instance's scheduleReminder calls, kept in memory only;
     * cancelAllReminders cancels them along with the alarms rebuilt from the stored file.
     */
    private ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>();


    /**
     * Created lazily and without synchronization. Methods that lock on instance need it to exist
     * first, because synchronizing on a null instance throws NullPointerException. removeReminder,
     * reached from an alarm that may have started the process, creates it itself.
     */
    public static ReminderManager getInstance()
    {
        if (ReminderManager.instance == null)
        {
            ReminderManager.instance = new ReminderManager();
        }
        return ReminderManager.instance;
    }

    static void reset()
    {
    }

    public static void registerAlertActivity(final Activity activity)
    {
        ReminderManager.displayMode = ReminderDisplayMode.SHOW_ALERT_DIALOG;
        ReminderManager.alertActivity = activity;
    }

    /**
     * Same effect as registerAlertActivity: the given activity becomes the dialog owner and alarms
     * are shown as dialogs from then on.
     */
    public static void setAlertActivity(final Activity activity)
    {
        ReminderManager.displayMode = ReminderDisplayMode.SHOW_ALERT_DIALOG;
        ReminderManager.alertActivity = activity;
    }

    /**
     * Compares by reference, so an older activity unregistering after another one registered does
     * not switch the mode back to notifications.
     */
    public static void unregisterAlertActivity(final Activity activity)
    {
        if (ReminderManager.alertActivity == activity)
        {
            ReminderManager.displayMode = ReminderDisplayMode.SHOW_NOTIFICATION;
        }
    }

    public final void showReminderChoices(final Program program)
    {
        if (ReminderManager.alertActivity != null)
        {
            Context context = OTVPApplication.getInstance().getApplicationContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(ReminderManager.alertActivity);
            builder.setIcon(R.drawable.video_overlay_epg_hide_button);
            builder.setTitle(context.getString(R.string.REMINDER_TITLE));

            // Each lead time is offered only when the program starts strictly later than that many
            // minutes from now. Example: a program starting in 20 minutes offers 0, 5 and 15; one
            // starting in 3 minutes offers only 0.
            long now = System.currentTimeMillis();
            List<String> remindTimes = new ArrayList<String>();
            // Kept in step with remindTimes, so the position of a label gives its minute value
            // here; this list is what ReminderTimeChoiceListener receives.
            List<Integer> times = new ArrayList<Integer>();
            // fill lists with label & value elements
            remindTimes.add(context.getString(R.string.REMINDER_0_MINUTES_BEFORE));
            times.add(0);
            if (program.startTime > now + 5 * 60 * 1000)
            {
                remindTimes.add(context.getString(R.string.REMINDER_5_MINUTES_BEFORE));
                times.add(5);
            }
            if (program.startTime > now + 15 * 60 * 1000)
            {
                remindTimes.add(context.getString(R.string.REMINDER_15_MINUTES_BEFORE));
                times.add(15);
            }
            if (program.startTime > now + 30 * 60 * 1000)
            {
                remindTimes.add(context.getString(R.string.REMINDER_30_MINUTES_BEFORE));
                times.add(30);
            }
            if (program.startTime > now + 60 * 60 * 1000)
            {
                remindTimes.add(context.getString(R.string.REMINDER_60_MINUTES_BEFORE));
                times.add(60);
            }

            // remindTimes always holds the 0-minute entry, so the first row is always preselected;
            // the null listener means tapping a row only moves the check mark.
            builder.setSingleChoiceItems(remindTimes.toArray(new String[0]),
                                         remindTimes.size() > 0 ? 0 : -1,
                                         null);

            // add confirm button
            builder.setPositiveButton(context.getString(R.string.REMINDER_BUTTON_CONFIRM),
                                      new ReminderTimeChoiceListener(this, program, times));
            // add cancel button
            builder.setNegativeButton(context.getString(R.string.REMINDER_BUTTON_CANCEL), null);
            // create and show dialog
            builder.show();
        }
    }

    public final void scheduleReminder(final Program programModel, final int minutesBefore)
    {
        Context context = OTVPApplication.getInstance().getApplicationContext();

        // The database is opened before the static channel lookup and closed right after it; when
        // the cursor is null or empty, channelName stays empty.
        TvDatabase db = new TvDatabase(context);
        db.openDatabase("epgdatabase.db");
        String channelName = "";
        Cursor c = TvDatabase.getChannelById(Long.toString(programModel.channelId));
        if (c != null)
        {
            if (c.getCount() > 0)
            {
                channelName = c.getString(c.getColumnIndexOrThrow("chaineName"));
            }
            c.close();
        }
        db.closeDatabase();
        
        ReminderItem reminder = new ReminderItem(programModel.title, channelName, minutesBefore, programModel.channelId,
                programModel.description, programModel.channelIndex, programModel.startTime, programModel.endTime, programModel.duration,
                programModel.genre, programModel.programId);

        // removeReminder runs inside this block and locks the same monitor, which Java allows for
        // the same thread; removing before adding keeps at most one stored entry per programId.
        synchronized (instance) {
            // remove possible existing reminder for same program
            removeReminder(reminder);
            // save reminder to file
            ArrayList reminderList = readReminders();
            reminderList.add(reminder);
            writeReminders(reminderList);
        }

        // The whole reminder rides in the intent extras, so onReceive can build the dialog or
        // notification without reading the file.
        Bundle bundle = new Bundle();
        bundle.putSerializable("reminder_bundle_key", reminder);

        Intent intent = new Intent(context, ReminderManager.class);
        // The data URI makes each programId its own PendingIntent, and extras are not part of that
        // match. Scheduling the same program again reuses the existing PendingIntent, with the new
        // reminder as its extra, and AlarmManager.set replaces its earlier alarm.
        intent.setData(Uri.parse("ID" + programModel.programId));
        intent.putExtras(bundle);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        synchronized (instance) {
            this.pendingIntents.add(alarmIntent);
        }

        // The alarm time is the start time minus the lead time in milliseconds: a program at 20:00
        // with minutesBefore 15 triggers at 19:45. RTC_WAKEUP uses wall-clock time and wakes the
        // device.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // convert the reminder time to milliseconds
        alarmManager.set(AlarmManager.RTC_WAKEUP, programModel.startTime - minutesBefore * 60 * 1000, alarmIntent);
    }

    @Override
    public void onReceive(final Context c, final Intent i)
    {
        // Any broadcast other than BOOT_COMPLETED counts as a reminder alarm when its extras hold
        // a ReminderItem under reminder_bundle_key; null extras or a missing item are ignored.
        String action = i.getAction();
        if ((action != null) && (action.equals(Intent.ACTION_BOOT_COMPLETED)))
        {
            // boot completed broadcasts carry no reminder
        }
        else
        {
            Bundle bundle = i.getExtras();
            if (bundle != null)
            {
                ReminderItem item = (ReminderItem) bundle.getSerializable("reminder_bundle_key");
                if (item != null)
                {
                    switch (ReminderManager.displayMode)
                    {
                        case SHOW_ALERT_DIALOG:
                            if (ReminderManager.alertActivity != null)
                            {
                                // Dialog mode inflates reminder_alert and fills it from the
                                // delivered item, with the channel logo view taken from
                                // EpgLogoAdapter at item.channelIndex.
                                Context context = OTVPApplication.getInstance().getApplicationContext();
                                LayoutInflater inflater = LayoutInflater.from(context);
                                View view = inflater.inflate(R.layout.reminder_alert, null);

                                // REMINDER_ALERT_INFO is filled with title, lead minutes and
                                // channel name in that order; the notification text below uses the
                                // same format.
                                String title = String.format(context.getString(R.string.REMINDER_ALERT_INFO), item.title, item.minutesBefore, item.channelName);
                                TextView titleView = (TextView) view.findViewById(R.id.reminder_alert_header);
                                titleView.setText(title);

                                EpgLogoAdapter epgChannelLogoAdapter = new EpgLogoAdapter(ReminderManager.alertActivity, view);
                                epgChannelLogoAdapter.loadChannels("", false);
                                epgChannelLogoAdapter.setSelectedPosition(-1);
                                FrameLayout logoHolderLayout = (FrameLayout) view.findViewById(R.id.reminder_alert_channel_logo);
                                logoHolderLayout.addView(epgChannelLogoAdapter.getView(item.channelIndex, null, logoHolderLayout));

                                // The hour pattern comes from resources; startTime and endTime are
                                // formatted as epoch milliseconds.
                                SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.str_hour_pattern_preview));
                                String startHourStr = sdf.format(item.startTime);
                                String endHourStr = sdf.format(item.endTime);
                                // Hours and minutes come from integer division: a duration of 5400
                                // gives 1 and 30, and 59 gives 0 and 0.
                                String durationHour = String.format(context.getString(R.string.str_duration_pattern_program_info), (item.duration / 60 / 60),
                                        (item.duration / 60) % 60);
                                String programTimeText = String.format(context.getString(R.string.str_epg_block_program_time),
                                        startHourStr, endHourStr);
                                TextView programTimeTextView = (TextView) view.findViewById(R.id.reminder_alert_program_time);
                                programTimeTextView.setText(programTimeText + " | " + durationHour);

                                TextView programGenreTextView = (TextView) view.findViewById(R.id.reminder_alert_program_genre);
                                programGenreTextView.setText(item.genre);
                                TextView programDescriptionTextView = (TextView) view.findViewById(R.id.reminder_alert_program_description);
                                // ScrollingMovementMethod lets a long description scroll inside
                                // its TextView.
                                programDescriptionTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
                                programDescriptionTextView.setText(item.description);

                                String confirmButton = context.getString(R.string.REMINDER_ALERT_BUTTON_LAUNCH_PLAYBACK);
                                String cancelButton = context.getString(R.string.REMINDER_BUTTON_CLOSE);

                                // create alert dialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(ReminderManager.alertActivity);
                                builder.setIcon(R.drawable.reminder_notification_icon).setTitle(item.title);
                                builder.setView(view);

                                // add confirm button
                                builder.setPositiveButton(confirmButton, new ReminderWatchListener(this, item));
                                // add cancel button
                                builder.setNegativeButton(cancelButton, null);
                                // create and show dialog
                                builder.show();
                            }
                            break;

                        case SHOW_NOTIFICATION:
                            // Notification mode uses a custom RemoteViews layout with the item
                            // title and the same info text as the dialog.
                            Context context = OTVPApplication.getInstance().getApplicationContext();
                            RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.reminder_notification);
                            notificationView.setImageViewResource(R.id.reminder_notification_image, R.drawable.reminder_notification_icon);
                            String notificationTitle = item.title;
                            String notificationText = String.format(context.getString(R.string.REMINDER_ALERT_INFO), item.title, item.minutesBefore, item.channelName);
                            TypefaceSpan dummySpan = new TypefaceSpan("");
                            SpannableStringBuilder titleBuilder = new SpannableStringBuilder(notificationTitle);
                            titleBuilder.setSpan(dummySpan, 0, notificationTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            notificationView.setTextViewText(R.id.reminder_notification_title, titleBuilder);
                            SpannableStringBuilder textBuilder = new SpannableStringBuilder(notificationText);
                            textBuilder.setSpan(dummySpan, 0, notificationText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            notificationView.setTextViewText(R.id.reminder_notification_text, textBuilder);

                            // The target activity is looked up by a name built from the
                            // application package name plus SplashScreen's simple name; on
                            // ClassNotFoundException the stack trace is printed and notifCls stays
                            // null.
                            String className = context.getPackageName() + '.' + SplashScreen.class.getSimpleName();
                            Class<?> notifCls = null;
                            try
                            {
                                notifCls = Class.forName(className);
                            }
                            catch (ClassNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                            Intent notificationIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("otvp://id=" + Long.toString(item.channelId)), context, notifCls);
                            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
                            String tickerText = context.getString(R.string.REMINDER_TITLE);
                            Notification notification = new Notification(R.drawable.reminder_notification_icon, tickerText, System.currentTimeMillis());
                            notification.contentView = notificationView;
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            notification.defaults = Notification.DEFAULT_ALL;
                            notification.contentIntent = contentIntent;
                            // The id is the current time cut to an int, so notifications posted at
                            // different moments get different ids and do not replace one another;
                            // FLAG_AUTO_CANCEL removes each one when tapped.
                            int notificationId = (int) System.currentTimeMillis();
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(notificationId, notification);
                            break;
                        default:
                            break;
                    }

                    // alarm triggered -> reminder can be removed
                    removeReminder(item);
                }
            }
        }
    }

    /**
     * Requires alertActivity to be set. The class-name comparison is exact, so subclasses of
     * VideoActivity take the other branch.
     */
    public static void openChannel(final long channelId)
    {
        if (ReminderManager.alertActivity.getClass().getName().equals("com.orange.otvp.VideoActivity"))
        {
            ((VideoActivity) ReminderManager.alertActivity).setChannelId(Long.toString(channelId));
        }
        else
        {
            EventHandler.getInstance().launchChannel((int)channelId, "", "");
        }
    }

    /**
     * Matches by programId only, so a fired or rescheduled item needs no other field in common;
     * the list is written back even when nothing matched.
     */
    private static void removeReminder(final ReminderItem item)
    {
        // remove reminder from current list
        synchronized (getInstance()) {
            ArrayList<ReminderItem> list = readReminders();
            Iterator<ReminderItem> it = list.iterator();
            while (it.hasNext())
            {
                ReminderItem current = it.next();
                // Only the first match is removed; the break also stops iteration right after
                // list.remove, before the iterator could detect the change and throw
                // ConcurrentModificationException.
                if (current.programId == item.programId)
                {
                    list.remove(current);
                    break;
                }
            }
            writeReminders(list);
        }
    }

    /**
     * Reads the file on every call and scans it in order; a missing or unreadable file reads as an
     * empty list and gives false.
     */
    public static boolean hasReminder(final long programId)
    {
        boolean result;
        synchronized (instance) {
            result = false;
            ArrayList<ReminderItem> list = readReminders();
            for (ReminderItem item : list)
            {
                if (item.programId == programId)
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Cancels the alarms whose PendingIntents this instance recorded and those of the stored
     * reminders, then empties the stored list. pendingIntents itself is not cleared.
     */
    public final void cancelAllReminders()
    {
        // Both cancel loops and the file reset run under the singleton's monitor, so no schedule
        // or removal can slip in between them.
        synchronized (instance) {
            AlarmManager alarmManager = (AlarmManager) OTVPApplication.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            for (PendingIntent pi : this.pendingIntents)
            {
                alarmManager.cancel(pi);
            }
            Context context = OTVPApplication.getInstance().getApplicationContext();
            // Rebuilding each intent with the same component and ID data URI makes getBroadcast
            // return a PendingIntent matching the scheduled one, so alarms whose PendingIntents
            // are not in pendingIntents are canceled as well.
            for (Object stored : readReminders())
            {
                Intent intent = new Intent(context, ReminderManager.class);
                intent.setData(Uri.parse("ID" + ((ReminderItem) stored).programId));
                alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            // An empty list is written instead of deleting the file, so later reads deserialize an
            // empty list.
            ArrayList reminderList = new ArrayList();
            writeReminders(reminderList);
        }
    }

    /**
     * Deserializes the whole stored list from the app-private file. Any failure, such as a missing
     * file on first use or a class mismatch, leaves the empty list created here as the result.
     */
    private static ArrayList readReminders()
    {
        ArrayList reminderList = new ArrayList();
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try
        {
            fis = OTVPApplication.getInstance().getApplicationContext().openFileInput("otvp_reminders.dat");
            ois = new ObjectInputStream(fis);
            reminderList = (ArrayList) ois.readObject();
            ois.close();
            fis.close();
        }
        catch (Exception e)
        {
            // exception -> reminder list will not be set, but at least an
            // empty array will be returned to the caller which prevents
            // possible NullPointerExceptions
        }
        finally
        {
            // Closing ois also closes fis beneath it, so fis is closed directly only when the
            // ObjectInputStream was never built; after a successful read both are already closed
            // and closing again has no effect.
            try
            {
                if (ois != null)
                {
                    ois.close();
                }
                else if (fis != null)
                {
                    fis.close();
                }
            }
            catch (Exception e)
            {
                // nothing more to release
            }
        }

        return reminderList;
    }

    /**
     * Replaces the file contents with the serialized list in MODE_PRIVATE; a write error is
     * dropped and the caller gets no signal of it.
     */
    private static void writeReminders(ArrayList list)
    {
        FileOutputStream fos;
        ObjectOutputStream oos = null;
        try
        {
            fos = OTVPApplication.getInstance().getApplicationContext().openFileOutput("otvp_reminders.dat", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(list);
            oos.close();
            fos.close();
        }
        catch (Exception e)
        {
            // exception -> reminder list will not be written to file
        }

    }
}
