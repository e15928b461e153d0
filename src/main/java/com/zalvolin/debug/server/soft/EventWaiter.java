/*
 * Waits for the first debugger event whose type is in a chosen set, and also gathers static
 * factories for Apache Commons IO file filters. The private constructor records the wanted
 * EventType values and registers with the VmConnection. Each listener callback counts down a
 * one-count latch when the set is empty or contains that callback's type. awaitEvent blocks on the
 * latch and unregisters the listener however the wait ends. The filter factories wrap single
 * filters or combine them with and, or and not, and the CVS and SVN exclusions are built lazily
 * into shared static fields.
 */
package com.zalvolin.debug.server.soft;

import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.model.ClassRecord;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DelegateFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.SizeFileFilter;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class EventWaiter implements DebugListener {
    private VmConnection connection;
    /**
     * Raw set of EventType values. An empty set means every event qualifies, and duplicate
     * arguments collapse to one entry.
     */
    private Set eventTypes;
    private CountLatch latch;

    private EventWaiter(VmConnection connection, EventType... eventTypes) {
        this.eventTypes = new HashSet();
        this.latch = new CountLatch(1);
        this.connection = connection;
        this.eventTypes.addAll(Arrays.asList(eventTypes));
        // Registering here, before awaitEvent, means an event that fires between construction and
        // the wait still counts down the latch.
        connection.addListener(this);
    }

    @Override
    public final void onThreadAttached(SoftThread thread) {
        // Every callback applies this same test with its own EventType, so a waiter built with no
        // types is released by whichever event arrives first.
        if (eventTypes.isEmpty() 
                || eventTypes.contains(EventType.ThreadAttached)) {
            latch.countDown();
        }
    }

    @Override
    public final void onThreadDetached(SoftThread thread) {
        if (eventTypes.isEmpty() 
                || eventTypes.contains(EventType.ThreadDettached)) {
            latch.countDown();
        }
    }

    @Override
    public final void onExited() {
        if (eventTypes.isEmpty() 
                || eventTypes.contains(EventType.Exited)) {
            latch.countDown();
        }
    }

    @Override
    public final void onThreadSuspended() {
        if (eventTypes.isEmpty() 
                || eventTypes.contains(EventType.ThreadSuspended)) {
            latch.countDown();
        }
    }

    @Override
    public final void onThreadResumed() {
        if (eventTypes.isEmpty() 
                || eventTypes.contains(EventType.ThreadResumed)) {
            latch.countDown();
        }
    }

    @Override
    public final void onThreadStepped(SoftThread thread) {
        if (eventTypes.isEmpty() 
                || eventTypes.contains(EventType.ThreadStepped)) {
            latch.countDown();
        }
    }

    @Override
    public final void onBreakpointHit(SoftThread thread, BreakpointRequest request) {
        if (eventTypes.isEmpty() 
                || eventTypes.contains(EventType.Breakpoint)) {
            latch.countDown();
        }
    }

    @Override
    public final void onClassLoaded(ClassRecord clazz) {
        // Both class-loaded overloads test EventType.ClassLoaded, so either form of the
        // notification releases a waiter for that type.
        if (eventTypes.isEmpty() 
                || eventTypes.contains(EventType.ClassLoaded)) {
            latch.countDown();
        }
    }

    @Override
    public final void onClassLoaded(SoftThread thread, ClassRecord clazz) {
        if (eventTypes.isEmpty() 
                || eventTypes.contains(EventType.ClassLoaded)) {
            latch.countDown();
        }
    }

    @Override
    public final void onException(SoftThread thread, long exception, boolean caught) {
        if (eventTypes.isEmpty() 
                || eventTypes.contains(EventType.Exception)) {
            latch.countDown();
        }
    }

    private void awaitEvent(int timeout) {
        try {
            // Unlike in BreakpointWaiter, the timeout is passed to the latch unchanged. A false
            // result means the time ran out and becomes a DebuggerException.
            if (!latch.await(timeout, TimeUnit.MILLISECONDS)) {
                throw new DebuggerException("Waiting for event timed out");
            }
        } catch (InterruptedException e) {
            throw new DebuggerException("Waiting for event was interrupted", e);
        } finally {
            // Runs on every exit path, so the listener is removed from the connection whether the
            // event came, the wait timed out or the thread was interrupted.
            connection.removeListener(this);
        }
    }

    public EventWaiter() {
    }

    /**
     * Filled on first use by addCvsExclusion and addSvnExclusion. Being public and static, these
     * values are shared by all callers, and a value assigned from outside is used as is.
     */
    public static IOFileFilter cvsFilter;
    public static IOFileFilter svnFilter;
    private static IOFileFilter suffixFilter(String suffix) {
        return new SuffixFileFilter(suffix);
    }

    private static IOFileFilter prefixFilter(String prefix) {
        return new PrefixFileFilter(prefix);
    }

    public static IOFileFilter nameFilter(String name) {
        return new NameFileFilter(name);
    }
    public static IOFileFilter directoryFilter() {
        return DirectoryFileFilter.DIRECTORY;
    }

    private static IOFileFilter fileFilter() {
        return FileFileFilter.FILE;
    }

    /**
     * AndFileFilter accepts a file only when both given filters accept it.
     */
    public static IOFileFilter andFilter(IOFileFilter filter1,
            IOFileFilter filter2) {
        return new AndFileFilter(filter1, filter2);
    }

    public static IOFileFilter orFilter(IOFileFilter filter1,
            IOFileFilter filter2) {
        return new OrFileFilter(filter1, filter2);
    }

    public static IOFileFilter notFilter(IOFileFilter filter) {
        return new NotFileFilter(filter);
    }

    private static IOFileFilter trueFilter() {
        return TrueFileFilter.TRUE;
    }

    private static IOFileFilter falseFilter() {
        return FalseFileFilter.FALSE;
    }

    /**
     * DelegateFileFilter adapts a plain java.io FileFilter or FilenameFilter to IOFileFilter, so
     * it can take part in and, or and not combinations.
     */
    private static IOFileFilter fromFileFilter(
            FileFilter filter) {
        return new DelegateFileFilter(filter);
    }

    private static IOFileFilter fromFilenameFilter(
            FilenameFilter filter) {
        return new DelegateFileFilter(filter);
    }

    /**
     * Thin wrappers around AgeFileFilter; the cutoff can be given as milliseconds, a Date or a
     * reference File, with an optional acceptOlder flag.
     */
    private static IOFileFilter ageFilter(long cutoffMillis) {
        return new AgeFileFilter(cutoffMillis);
    }

    private static IOFileFilter ageFilter(long cutoffMillis,
            boolean acceptOlder) {
        return new AgeFileFilter(cutoffMillis, acceptOlder);
    }

    private static IOFileFilter ageFilter(Date cutoffDate) {
        return new AgeFileFilter(cutoffDate);
    }

    private static IOFileFilter ageFilter(Date cutoffDate,
            boolean acceptOlder) {
        return new AgeFileFilter(cutoffDate, acceptOlder);
    }

    private static IOFileFilter ageFilter(File cutoffReference) {
        return new AgeFileFilter(cutoffReference);
    }

    private static IOFileFilter ageFilter(File cutoffReference,
            boolean acceptOlder) {
        return new AgeFileFilter(cutoffReference, acceptOlder);
    }

    /**
     * Thin wrappers around SizeFileFilter, taking a threshold in bytes and an optional
     * acceptLarger flag.
     */
    private static IOFileFilter sizeFilter(long threshold) {
        return new SizeFileFilter(threshold);
    }

    private static IOFileFilter sizeFilter(long threshold,
            boolean acceptLarger) {
        return new SizeFileFilter(threshold, acceptLarger);
    }

    // Both bounds are inclusive.
    private static IOFileFilter sizeRangeFilter(long minSizeInclusive,
            long maxSizeInclusive) {
        IOFileFilter minFilter = new SizeFileFilter(minSizeInclusive, true);
        // minFilter accepts sizes of at least minSizeInclusive, and maxFilter accepts sizes below
        // maxSizeInclusive + 1, which makes the upper bound inclusive. For bounds 10 and 20, a
        // 20-byte file passes because 20 < 21, while a 21-byte file fails. maxSizeInclusive must
        // stay below Long.MAX_VALUE, because the + 1 would wrap.
        IOFileFilter maxFilter = new SizeFileFilter(maxSizeInclusive + 1,
                false);
        return new AndFileFilter(minFilter, maxFilter);
    }

    private static IOFileFilter addCvsExclusion(
            IOFileFilter filter) {
        // Built on first use and cached in cvsFilter as the negation of DirectoryFileFilter.DIRECTORY combined with a name
        // filter for "CVS".
        if(cvsFilter==null) cvsFilter = 
        notFilter(andFilter(DirectoryFileFilter.DIRECTORY,nameFilter("CVS")));
        // A null filter yields the exclusion alone; otherwise the given filter must also accept
        // the file.
        if (filter == null) {
            return cvsFilter;
        }
        return andFilter(filter, cvsFilter);
    }

    private static IOFileFilter addSvnExclusion(
            IOFileFilter filter) {
        // Same pattern as addCvsExclusion, for the name ".svn" and the cached svnFilter.
        if(svnFilter==null) svnFilter =
        notFilter(andFilter(DirectoryFileFilter.DIRECTORY,nameFilter(".svn")));
        if (filter == null) {
            return svnFilter;
        }
        return andFilter(filter,svnFilter);
    }

    public static IOFileFilter directoryOnly(
            IOFileFilter filter) {
        // A null argument returns DIRECTORY by itself; otherwise DIRECTORY is joined with the filter
        // through AndFileFilter.
        if (filter == null) {
            return DirectoryFileFilter.DIRECTORY;
        }
        return new AndFileFilter(DirectoryFileFilter.DIRECTORY, filter);
    }

    public static IOFileFilter fileOnly(
            IOFileFilter filter) {
        // Mirrors directoryOnly, using FileFileFilter.FILE in place of DIRECTORY.
        if (filter == null) {
            return FileFileFilter.FILE;
        }
        return new AndFileFilter(FileFileFilter.FILE,
                filter);
    }
}
