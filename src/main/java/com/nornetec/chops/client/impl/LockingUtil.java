/*
 * Keeps one process-wide set of held locks, each a ChopsLock built from a dlc key or the DISCOVERY
 * marker, and grants or releases them as a group. Every locking path first intersects the
 * requested locks with the held set and adds them only when that intersection is empty, so a
 * request takes all of its locks or none. Most methods synchronize on the class, so a check and
 * the add that follows it cannot interleave with another caller. A successful lock is expected to
 * be paired with a later globalChopsUnlock of the same locks.
 */
package com.nornetec.chops.client.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.nornetec.chops.values.ChopsDlcKey;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LockingUtil {

  private static final Logger log = LoggerFactory.getLogger(LockingUtil.class);
  /**
   * Single-element lock list for the discovery step, which is not tied to any dlc key.
   */
  public static final ImmutableList<ChopsLock> DISCOVERY = ImmutableList.of(new ChopsLock("<DISCOVERY>"));

  /**
   * Membership in this concurrent set means the lock is held; its identity hash is logged to tell
   * set instances apart.
   */
  private static final Set<ChopsLock> ON_GOING_UPDATES = Collections.newSetFromMap(new ConcurrentHashMap<ChopsLock, Boolean>());

  public static synchronized ImmutableSet<ChopsLock> getCurrentLocks() {
    return ImmutableSet.copyOf(ON_GOING_UPDATES);
  }

  public static synchronized void throwIfLocked(Collection<ChopsLock> expectedNotLockeds) {
    ImmutableSet<ChopsLock> locked = getCurrentOverlappingLocks(expectedNotLockeds);
    if (locked.size() > 0) {
      throw new RuntimeException(locked.toString() + " is locked when it shouldn't be in lock container instance {}");
    }
  }

  public static synchronized ImmutableSet<ChopsLock> getCurrentOverlappingLocks(Collection<ChopsLock> expectedNotLockeds) {

    // The result holds only requested locks that are currently held: requesting {A, B} while {B,
    // C} is held gives {B}.
    return ImmutableSet.copyOf(Sets.intersection(ImmutableSet.copyOf(expectedNotLockeds), ON_GOING_UPDATES));
  }

  public static synchronized void throwIfAnyLocks() {
    if (ON_GOING_UPDATES.size() > 0) {
      throw new RuntimeException(ON_GOING_UPDATES + " is locked when no locks should be present");
    }
  }

  /**
   * Fails if any lock at all is held, even one unrelated to the requested list.
   */
  public static synchronized void globalChopsLockIfNoOtherLocksOrThrow(ImmutableList<ChopsLock> s) {
    throwIfAnyLocks();
    globalChopsLockOrThrow(s);
  }

  /**
   * Checks one collection for conflicts but locks another, e.g. checking DISCOVERY while locking
   * dlc keys; globalChopsLock then checks the locked atoms again for overlap.
   */
  public static synchronized boolean globalChopsLockCheckNotLockedAndLock(Collection<ChopsLock> expectedNotLockedAtoms, Collection<ChopsLock> atoms) {
    boolean isLocked;

    ImmutableSet<ChopsLock> locked = getCurrentOverlappingLocks(expectedNotLockedAtoms);

    if (locked.size() > 0) {
      log.warn("Can't lock {}, because {} is locked in lock container instance {}", atoms, locked, System.identityHashCode(ON_GOING_UPDATES));
      isLocked = false;
    } else {
      isLocked = globalChopsLock(atoms);
    }
    return isLocked;
  }

  public static synchronized void globalChopsUnlock(Collection<ChopsLock> atomsAnyContainer) {
    ImmutableList<ChopsLock> atoms = ImmutableList.copyOf(atomsAnyContainer);
    log.info("Unlocking {} in lock container instance {}", atoms, System.identityHashCode(ON_GOING_UPDATES));
    for (ChopsLock atom : atoms) {
      // remove returns false for a lock that is not held; this is only logged, so unlocking the
      // same lock twice does not throw.
      if (!ON_GOING_UPDATES.remove(atom)) {
        log.warn("Could not clear on going flag {}", atom);
      }
    }
  }

  public static synchronized boolean globalChopsLock(Collection<ChopsLock> atomsAnyContainer) {
    boolean isLocked;
    ImmutableList<ChopsLock> atoms = ImmutableList.copyOf(atomsAnyContainer);

    ImmutableSet<ChopsLock> locked = getCurrentOverlappingLocks(atoms);

    if (locked.size() > 0) {
      log.warn("Failed to lock {}, already locked {}, in lock container instance {}", atoms, locked, System.identityHashCode(ON_GOING_UPDATES));
      isLocked = false;
    } else {
      // All atoms are added in one step after the overlap check, so a partial acquisition is never
      // left behind.
      ON_GOING_UPDATES.addAll(atoms);
      log.info("Locked {} in lock container instance {}", atoms, System.identityHashCode(ON_GOING_UPDATES));
      isLocked = true;
    }
    return isLocked;
  }

  /**
   * Not synchronized because it only builds lock values and never touches the held set.
   */
  public static ImmutableList<ChopsLock> getLocksForDlcKeys(Collection<ChopsDlcKey> keys) {
    ImmutableList.Builder<ChopsLock> builder = new ImmutableList.Builder<>();
    for (ChopsDlcKey key : keys) {
      builder.add(new ChopsLock(key));
    }
    return builder.build();
  }

  /**
   * The class lock is taken inside globalChopsLock, so the check and add still happen atomically.
   */
  public static void globalChopsLockOrThrow(Collection<ChopsLock> atomsAnyContainer) {
    if (!globalChopsLock(atomsAnyContainer)) {
      throw new RuntimeException("Failed to lock " + atomsAnyContainer);
    }
  }

}
