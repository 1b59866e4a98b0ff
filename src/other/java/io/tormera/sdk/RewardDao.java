/*
 * The EventDatabase base, typed to StorableReward rows, with no members of its own.
 */
package io.tormera.sdk;

import io.tormera.sdk.internal.storage.database.StorableReward;

public abstract class RewardDao extends EventDatabase<StorableReward> {
}
