/*
 * Asks the Play in-app review API for a review flow and, when one is granted, shows it over the
 * given activity, reporting through the optional OnEventReview listener. The request and the
 * launch are two chained asynchronous tasks: onStart fires once the request succeeds, onFinish
 * when the launched flow completes, and onError when the request fails. The stored-key constants
 * are declared for callers and are not read here.
 */
package com.bratator.utils;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class ManageReview {
    public static final String KEY_LAST_TIME_REVIEW = "last_time_review";
    public static final String KEY_LAST_TIME_REVIEW_ERROR = "last_time_review_error";
    public static final String KEY_NB_REVIEW = "nb_review";

    public interface OnEventReview {
        void onStart();
        void onFinish();
        void onError();
    }

    public static void showReview(@NonNull Activity activity,@Nullable final OnEventReview onEventReview) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                if (onEventReview != null) {
                    onEventReview.onStart();
                }
                GestionLog.log("task.isSuccessful()");
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                // This completes whether or not the user actually left a review, so onFinish only
                // means the flow has ended.
                flow.addOnCompleteListener(task2 -> {
                    GestionLog.log("fenetre review fermé");
                    if(onEventReview!=null){
                        onEventReview.onFinish();
                    }
                });
            } else {
                if(onEventReview!=null){
                    onEventReview.onError();
                }
                // A failed task may carry no exception, so the message is only read when one is
                // present.
                if (task.getException() != null) {
                    GestionLog.logWarning("showReview !task.isSuccessful() : "+task.getException().getMessage());
                } else {
                    GestionLog.logWarning("showReview !task.isSuccessful() ");
                }
            }
        });
    }
}
