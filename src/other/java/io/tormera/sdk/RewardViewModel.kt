/*
 * Drives a reward-claim screen: updateRewards turns a reward list into a Loaded or Idle state,
 * tracks an impression for the selected reward and starts up to two countdown timers whose
 * completions receive this view model. communication and rewards are lateinit and both are read by
 * updateRewards, so they must be assigned first. Each state change lands in currentState at once
 * and reaches stateEvents collectors 300 ms later. close stops the timers, sets closed and calls
 * the listener.
 */
package io.tormera.sdk

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class RewardViewModel(
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val logger: Logger = DefaultLogger(logTag(RewardViewModel::class.java)),
) : ViewModel() {

    lateinit var communication: Communication
    lateinit var rewards: List<Reward>
    val pendingRewards: MutableList<Reward> = mutableListOf()
    var rewardSelected = false
    var closed = false
    private var primaryTimer: CountdownTimer? = null
    private var secondaryTimer: CountdownTimer? = null
    var rewardsLoaded = false
    var claimPending = false
    var currentState: RewardState = RewardState.Idle
    var pendingAction: RewardAction.Pending? = null
    val stateEvents = MutableSharedFlow<RewardState>()

    val loading: MutableState<Boolean> = mutableStateOf(false)
    val claimError: MutableLiveData<ClaimRewardError> = MutableLiveData()
    val rewardStatus = mutableStateOf(RewardStatus.NONE)

    /**
     * Reading this before communication is assigned throws UninitializedPropertyAccessException.
     */
    private val communicationReady: Boolean
        get() = communication.state.current().ready

    private fun moveState(state: RewardState) {
        "state - value = $state"
        // Each call launches a separate coroutine; MutableSharedFlow() keeps no replay, so a state
        // emitted with no collector is dropped.
        CoroutineScope(mainDispatcher).launch {
            "state - launch, value = $state"
            delay(300)
            stateEvents.emit(state)
        }
        // Set synchronously, so currentState runs up to 300 ms ahead of what collectors have seen.
        currentState = state
    }

    fun updateRewards(rewards: List<Reward>) {
        rewardStatus.value = RewardStatus.NONE
        rewardsLoaded = false
        moveState(
            if (communicationReady) {
                val config = communication.config
                val provider = communication.imageProvider
                // Header data comes from the first reward, so the list must be non-empty whenever
                // communication is ready; first() throws otherwise.
                val imagesPack = rewards.first().provider.images
                val imageUrl = imagesPack.imageUrl
                // A missing URL and a failed load both leave the icon null.
                val icon = imageUrl?.let { provider.load(it).getOrNull() }
                val rewardsCount =
                    if (config.isClaimRewardCombineRewardsEnabled) {
                        // With combining on, counts only rewards whose key equals the pack key;
                        // keys [a, a, b] with pack key a give 2.
                        val combinedRewards = rewards.filter { RewardKeys.key(it) == imagesPack.key }
                        combinedRewards.size
                    } else {
                        rewards.size
                    }
                RewardState.Loaded(rewardsCount, imagesPack.name, icon)
            } else {
                RewardState.Idle
            },
        )

        // No impression is tracked and no timer starts when communication is not ready or the list
        // is empty.
        selectReward(rewards)?.let { reward ->
            reward.provider.name
            communication.analytics.tracker().track(
                AdEvent.REWARD_IMPRESSION,
                reward.ad,
                reward.provider,
                reward.type,
                ConnectionType.OFFLINE,
                null,
            )
            // Created once and kept across calls until close clears it.
            if (primaryTimer == null) {
                // counts the rewards held by the view model, not the ones just passed in
                val rewardsCount =
                    if (communication.config.isClaimRewardCombineRewardsEnabled) {
                        this.rewards.distinctBy { RewardKeys.key(it) }.size
                    } else {
                        this.rewards.size
                    }
                // One second longer than the secondary delay: with no configured delay, 3 + 1
                // gives 4000 ms against 3000 ms.
                val time = (communication.config.meta?.claimRewardAutomaticAppSheetDelay ?: 3) + 1
                val completion = ClaimTimeoutAction(this, rewardsCount)
                primaryTimer = CountdownTimer(time * 1000L, completion = completion).apply { start() }
            }
            if (communication.config.isClaimRewardAutomaticAppSheetEnabled && secondaryTimer == null) {
                val time = communication.config.meta?.claimRewardAutomaticAppSheetDelay ?: 3
                val completion = SecondaryTimeoutAction(this)
                secondaryTimer = CountdownTimer(time * 1000L, completion = completion).apply { start() }
            }
        }
    }

    /**
     * With combining on, returns the last reward sharing the first one's key; keys [a, b, a] pick
     * the third element.
     */
    private fun selectReward(rewards: List<Reward>): Reward? {
        if (!communicationReady) {
            return null
        }
        return if (rewards.isEmpty()) {
            null
        } else {
            val first = rewards.first()
            if (communication.config.isClaimRewardCombineRewardsEnabled) {
                val firstKey = RewardKeys.key(first)
                rewards.last { RewardKeys.key(it) == firstKey }
            } else {
                first
            }
        }
    }

    fun cancelSecondaryTimer() {
        // Dropping the reference after pausing lets a later updateRewards start a fresh secondary
        // timer.
        secondaryTimer?.pause()
        secondaryTimer = null
    }

    /**
     * Both timers are stopped and cleared before closed is set and the listener runs.
     */
    fun close(closeListener: CloseListener) {
        loading.value = false
        cancelSecondaryTimer()
        primaryTimer?.pause()
        primaryTimer = null
        closed = true
        closeListener.onClose()
    }
}
