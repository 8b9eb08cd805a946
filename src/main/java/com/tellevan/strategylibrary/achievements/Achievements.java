/*
 * Keeps the ids of reached achievements and, on each check, compares every loaded achievement
 * definition with the account's counter for it. A newly met one is recorded first, then its gems
 * are credited and a notice is queued on the account.
 */
package com.tellevan.strategylibrary.achievements;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.files.LoadAchievements;
import com.tellevan.strategylibrary.messaging.NotifMessage;

import java.util.ArrayList;

/**
 * The achievements an account has reached (kept in the account).
 */
public class Achievements {
    ArrayList<String> reached = new ArrayList<String>();

    public boolean isReached(String idString) {
        return reached.contains(idString);
    }

    /**
     * Marks the achievements whose counter reached its target; each pays its gems and queues a notice.
     */
    public void checkReached(AccountDataHandler.AccountData accountData) {
        for (LoadAchievements.AchievementDef def : LoadAchievements.achievementDefs) {
            // Achievements already reached are skipped even when their counter still meets the
            // target.
            if (isReached(def.idString) || accountData.getCounterValues().get(def.counter) < def.target)
                continue;
            // Recorded before paying, so a later call skips it and never credits the gems twice.
            reached.add(def.idString);
            accountData.gemAdd(def.gems, null);
            NotifMessage msg = new NotifMessage();
            msg.type = NotifMessage.ENotifMessageType.ACHIEVEMENT_REACHED;
            msg.title = Lang.getString(R.string.account_achievement_reached);
            msg.text = def.name + "\n" + def.description + "\n" + Lang.getString(R.string.account_achievement_gems) + " " + def.gems;
            accountData.addNotifMessage(msg);
        }
    }
}
