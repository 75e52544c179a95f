/*
 * Collects cheer taps into a queue of Cheer entries and sends them to the backend one entry at a
 * time, passing each result to callback. Consecutive taps on the same item are merged into the
 * newest entry. Entries are flushed in two ways: delayTimer sends them once tapping pauses, and
 * pressedTimer handles a long press, which flushes on release. The queue, the in-flight cheer and
 * the counters are shared between the UI thread and the timer and task callbacks, so access goes
 * through synchronized(queue). setCounts must run before cheer, because restCount and
 * nextTotalCount decide whether a tap is accepted.
 */
package jp.pelvira.cheerz.utils

import android.app.Activity
import android.content.Context
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.models.Cheered
import jp.pelvira.cheerz.models.ThanksMessage

class CheerUtil(private val activity: Activity,
                internal val callback: (Cheered) -> Unit) {
  private val TIMER_DELAY = 800
  private var initialCount = 0
  private var totalCount = 0
  private var nextTotalCount = 0
  var restCount = 0
  private var cheer: Cheer? = null
  private var pressedTimer: IntervalTimer? = null
  private var delayTimer: IntervalTimer? = null
  var tickCount = 0
  var isTicked = false
  internal val queue = ArrayList<Cheer>()
  var isRecovering = false
  var bonusCount = 0
  private var eventDownTime = 0L

  private fun cancelDelayTimer() {
    delayTimer?.dispose()
    delayTimer = null
  }

  /**
   * Polls every 100 ms and sends once the newest queued entry is more than 500 ms old, meaning the
   * user has stopped tapping. It then disposes itself.
   */
  private fun delayedCheer() {
    delayTimer = IntervalTimer(100) {
      synchronized(queue) {
        val timer = delayTimer
        if (timer != null && queue.size > 0) {
          if (queue[queue.size - 1].time < System.currentTimeMillis() - 500) {
            doCheer()
            cancelDelayTimer()
          }
        }
      }
    }
  }

  fun startTimer(runnable: () -> Unit) {
    if (pressedTimer == null) {
      tickCount = 0
      isTicked = false
      val util = VibratorUtil(activity)
      util.vibrateOnce()
      pressedTimer = IntervalTimer(TIMER_DELAY, 50,
          run = {
            synchronized(queue) {
              val timer = pressedTimer
              // The tick can still arrive after disposeTimer has run, so a disposed or cleared
              // timer is ignored here.
              if (timer != null && !timer.isDisposed) {
                // While a long press is active the release flushes the queue, so the pause-based
                // flush is stopped.
                cancelDelayTimer()
                isTicked = true
                tickCount++
                util.vibrateTwice()
                runnable()
              }
            }
          }
      )
    }
  }

  /**
   * Sends only if the press lasted long enough to tick at least once; a plain tap is left to the
   * delay timer.
   */
  fun disposeTimer() {
    pressedTimer?.let { timer ->
      timer.dispose()
      pressedTimer = null
      if (isTicked) {
        doCheer()
      }
    }
  }

  /**
   * Returns true while a request is in flight. Otherwise it moves the queue head into cheer as a
   * side effect, so doCheer can send it; with an empty queue cheer stays null and nothing is sent.
   */
  private fun isBusy(): Boolean {
    var isBusy = false
    synchronized(queue) {
      cheer?.let {
        isBusy = true
      } ?: run {
        if (queue.size > 0) {
          cheer = queue.removeAt(0)
        }
      }
    }
    return isBusy
  }

  val isWorking: Boolean get() {
    synchronized(queue) {
      return cheer != null || queue.size > 0
    }
  }

  fun cancel() {
    synchronized(queue) {
      disposeTimer()
      cheer = null
      queue.clear()
    }
  }

  class Cheer(val item: Item, var count: Int) {
    var time: Long = System.currentTimeMillis()
  }

  val bufferedCount: Int get() {
    var total = 0
    synchronized(queue) {
      cheer?.let { cheer ->
        total += cheer.count
      }
      for (it in queue) {
        total += it.count
      }
    }
    return total
  }

  /**
   * Counts cheers added since setCounts, e.g. myCheerCount 12 with initialCount 10 gives 2. A null
   * item gives 0.
   */
  fun getCheerCount(item: Item?) : Int {
    return item?.let { it.myCheerCount - initialCount } ?: 0
  }

  /**
   * Whole seconds held past the first tick, e.g. a lapsed time of 2900 gives (2900 - 800) / 1000 =
   * 2. Without an active press timer it returns 0.
   */
  fun seconds() : Int {
    pressedTimer?.let { timer ->
      return ((timer.lapsed() - TIMER_DELAY) / 1000).toInt()
    }
    return 0
  }

  val isEmpty: Boolean get() {
    return restCount == 0
  }

  val isLevelUped: Boolean get() {
    return totalCount >= nextTotalCount
  }

  val isCheerable: Boolean get() {
    return restCount > 0 && totalCount < nextTotalCount
  }

  /**
   * A tap merges only with the queue tail, never with the entry in flight, so taps A, A, A, B
   * queue as [A×3, B×1]. Each accepted tap moves one cheer from restCount to totalCount.
   */
  fun cheer(context: Context, item: Item) {
    synchronized(queue) {
      if (restCount > 0 && totalCount < nextTotalCount) {
        if (queue.size > 0) {
          val cheer = queue[queue.size - 1]
          if (cheer.item.itemId == item.itemId) {
            cheer.count++
            cheer.time = System.currentTimeMillis()
          } else {
            queue.add(Cheer(item = item, count = 1))
          }
        } else {
          queue.add(Cheer(item = item, count = 1))
        }
        restCount--
        totalCount++
        Backend.sharedInstance(context).user.cheered()
      } else {
        // When no cheers are left or the level is reached, buffered cheers that were not sent are
        // sent at once.
        pressedTimer?.dispose()
        doCheer()
      }

      // Starts the pause-based flush only when no press or delay timer is running, so only one
      // flush timer exists at a time.
      if (pressedTimer == null && delayTimer == null) {
        delayedCheer()
      }
    }
  }

  fun setEventDownTime(time: Long) {
    eventDownTime = time
  }

  fun setCounts(initialCount: Int, totalCount: Int, nextTotalCount: Int) {
    this.initialCount = initialCount
    this.totalCount = totalCount
    this.nextTotalCount = nextTotalCount
  }

  /**
   * Cheers left before the level is reached, e.g. total 7 with next 10 gives 3; never negative.
   */
  val levelUpCount: Int get() {
    return if (totalCount < nextTotalCount) nextTotalCount - totalCount else 0
  }

  /**
   * Sends one entry and recurses from both outcomes, so the queue drains one request at a time. A
   * failure still reaches callback, as a Cheered built from the entry's counts with the exception
   * message as error.
   */
  internal fun doCheer() {
    if (isBusy()) {
      return
    }

    cheer?.let { cheer ->
      val task = ApiTask2<Cheered>(activity, ApiTask.Failed.None) { context ->
        Backend.sharedInstance(context).itemsCheer(cheer.item, cheer.count)
      }.onSuccess {
        // Cleared before the recursive call so isBusy can take the next entry.
        this.cheer = null
        synchronized(queue) {
          callback(it)
        }
        doCheer()
      }.onFailure {
        this.cheer = null
        synchronized(queue) {
          val empty = Cheered(
              itemId = cheer.item.itemId,
              count = cheer.count,
              myCount = cheer.count,
              error = "${it?.localizedMessage ?: ""}",
              message = ThanksMessage.createEmpty()
          )
          callback(empty)
        }
        doCheer()
      }
      task.execute()
    }
  }
}
