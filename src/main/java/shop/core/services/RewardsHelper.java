package shop.core.services;

import android.content.Context;
import android.content.Intent;

import com.qualaro.robin.activity.RewardsActivity;

/**
 * Opens the signed-in customer's rewards (store credit balance and history).
 */
public class RewardsHelper {

    public static void openRewards(Context context) {
        Intent intent = new Intent(context, RewardsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
