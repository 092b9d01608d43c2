/*
 * A single Retrofit instance is created lazily on the first getApi call and reused after that.
 * Each getApi call builds a new FeedbackApi proxy from it, whose submitFeedback sends six
 * form-encoded fields in one POST.
 */
package com.ralroza.feedback;

import androidx.annotation.NonNull;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public abstract class FeedbackClient {
    private static Retrofit retrofit;

    public static FeedbackApi getApi() {
        if (retrofit == null)
            // The system property feedback.url, when set, points the form at another server.
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("feedback.url", "https://docs.google.com/forms/d/e/"))
                    .build();
        // create returns a fresh proxy each time. The Retrofit instance behind it is shared.
        return retrofit.create(FeedbackApi.class);
    }

    public interface FeedbackApi {
        @FormUrlEncoded
        @POST("YOUR_FORM_ID/formResponse")
        Call<Void> submitFeedback(@Field("entry.490487531") @NonNull String name,
                                  @Field("entry.2038304398") @NonNull String email,
                                  @Field("entry.1743568336") @NonNull String device,
                                  @Field("entry.1714725428") @NonNull String appName,
                                  @Field("entry.517043849") @NonNull String packageName,
                                  @Field("entry.1734910345") @NonNull String feedback);
    }
}
