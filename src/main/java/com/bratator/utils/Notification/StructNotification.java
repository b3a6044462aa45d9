/*
 * Holds one notification in memory, mirroring the notifications table columns, together with its
 * list of actions, and formats how long ago it was posted for display; the database id stays 0
 * until the package-private setter assigns it.
 */
package com.bratator.utils.Notification;

import android.content.Context;
import android.os.Build;

import com.bratator.FacilotabS.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class StructNotification {
    long id_bdd = 0;
    String packageName;
    String keyNotification;
    String category;
    String title;
    String message;
    String tag;
    /**
     * 2 - 4 evaluates to -2, the same default the priority column uses.
     */
    int priority = 2 - 4;
    long postTime = 0;
    boolean isRead = false, isOnGoing = false, isClearable = false;

    /**
     * getListActions hands out this list itself, so changes made through the returned list show up
     * in this object.
     */
    List<StructActionNotification> listActions = new ArrayList<>();

    public long getId_bdd() {
        return id_bdd;
    }

    void setId_bdd(long id_bdd) {
        this.id_bdd = id_bdd;
    }
    public String getPackageName() {
        return packageName;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    public String getKeyNotification() {
        return keyNotification;
    }
    public void setKeyNotification(String keyNotification) {
        this.keyNotification = keyNotification;
    }
    public String getCategory() {
        return category;
    }
    public void setCategory(String category) {
        this.category = category;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public String getTag() {
        return tag;
    }
    public void setTag(String tag) {
        this.tag = tag;
    }
    public boolean isOnGoing() {
        return isOnGoing;
    }
    public void setOnGoing(boolean onGoing) {
        isOnGoing = onGoing;
    }
    public boolean isClearable()
    {
        return isClearable;
    }
    public void setClearable(boolean clearable)
    {
        isClearable = clearable;
    }
    public int getPriority() {
        return priority;
    }
    public void setPriority(int priority) {
        this.priority = priority;
    }
    public long getPostTime() {
        return postTime;
    }
    public void setPostTime(long postTime) {
        this.postTime = postTime;
    }
    public boolean isRead() {
        return isRead;
    }
    public void setRead(boolean read) {
        isRead = read;
    }
    public List<StructActionNotification> getListActions() {
        return listActions;
    }
    public void addAction(StructActionNotification structActionNotification)
    {
        listActions.add(structActionNotification);
    }
    /**
     * Returns the time since postTime in the largest whole unit reached (days, hours or minutes)
     * with its unit text from resources, wrapped in the format string idString; under one minute,
     * or when postTime lies in the future, it returns an empty string without using idString.
     */
    public String getElapsedTimeShow(Context context, int idString)
    {
        long elapsedTimeInSecond = (System.currentTimeMillis() - this.getPostTime()) / 1000;
        long day = 0, hour = 0, minute = 0;
        String elapsedTime = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Duration duration =
                    Duration.ofSeconds(elapsedTimeInSecond);
            day = duration.toDays();
            // toHours and toMinutes give totals, not remainders, but the day check comes first, so
            // hours show only below 24; for 7,500 seconds day is 0 and hour is 2, giving 2
            // followed by the hour unit.
            hour = duration.toHours();
            minute = duration.toMinutes();
            if (day > 0) {
                elapsedTime = day + context.getString(R.string.unit_time_day);
            } else if (hour > 0) {
                elapsedTime = hour + context.getString(R.string.unit_time_hour);
            } else if (minute > 0) {
                elapsedTime = minute + context.getString(R.string.unit_time_minute);
            }
        }
        else
        {
            // Without java.time the same units come from integer division, e.g. 90,000 seconds /
            // 86,400 gives 1 day, as the other branch would.
            if (elapsedTimeInSecond >= 86400) {
                elapsedTime = (elapsedTimeInSecond / 86400) + context.getString(R.string.unit_time_day);
            } else if (elapsedTimeInSecond >= 3600) {
                elapsedTime = (elapsedTimeInSecond / 3600) + context.getString(R.string.unit_time_hour);
            } else if (elapsedTimeInSecond >= 60) {
                elapsedTime = (elapsedTimeInSecond / 60) + context.getString(R.string.unit_time_minute);
            }
        }

        // idString must be a format that takes the unit text as its one argument.
        if (!elapsedTime.isEmpty())
            elapsedTime = String.format(context.getString(idString), elapsedTime);

        return elapsedTime;
    }
}
