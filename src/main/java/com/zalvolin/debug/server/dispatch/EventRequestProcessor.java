/*
 * Keeps the debugger client's event requests in one list, sets them up in the target VM, and later
 * turns VM-side hits into JDWP composite event packets. setEventRequest checks a request, arms the
 * VM through session.vm (a breakpoint, a step or a class filter) and appends it to requests. The
 * report methods look up stored requests by event kind, check each request's constraints against
 * the stopped thread and write the packet through session.writer. clearRequest and
 * clearAllRequests remove requests and clear any breakpoints still attached to them. Every VM call
 * waits up to the same fixed timeout.
 */
package com.zalvolin.debug.server.dispatch;

import com.zalvolin.debug.compiler.MethodDebugInfo;
import com.zalvolin.debug.server.DebugLog;
import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.channel.BreakpointLocation;
import com.zalvolin.debug.server.channel.Debugger;
import com.zalvolin.debug.server.channel.SoftFrame;
import com.zalvolin.debug.server.channel.SoftThread;
import com.zalvolin.debug.server.classinfo.ClassInfo;
import com.zalvolin.debug.server.classinfo.MethodInfo;
import com.zalvolin.debug.server.jdwp.ExceptionOnlyConstraint;
import com.zalvolin.debug.server.jdwp.Constraint;
import com.zalvolin.debug.server.jdwp.ClassExcludeConstraint;
import com.zalvolin.debug.server.jdwp.ClassMatchConstraint;
import com.zalvolin.debug.server.jdwp.ThreadOnlyConstraint;
import com.zalvolin.debug.server.jdwp.CountConstraint;
import com.zalvolin.debug.server.jdwp.InstanceOnlyConstraint;
import com.zalvolin.debug.server.jdwp.StepConstraint;
import com.zalvolin.debug.server.jdwp.EventRequest;
import com.zalvolin.debug.server.jdwp.LocationOnlyConstraint;
import com.zalvolin.debug.server.jdwp.io.CommandWriter;
import com.zalvolin.debug.server.thread.VmObject;
import com.zalvolin.debug.server.thread.ConstantValue;
import com.zalvolin.debug.server.thread.MemoryValue;
import com.zalvolin.debug.server.thread.ValueType;
import com.zalvolin.debug.server.thread.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.robovm.compiler.Symbols;

public final class EventRequestProcessor {
  private static final String TAG = "SoftJdwpEventProcessor";

  /**
   * Source of the id tables (classIds, methodIds, objectIds), the VM channel, the method debug
   * info and the packet writer shared by every method here.
   */
  private final SoftVmInterface session;
  /**
   * Active requests in insertion order; getRequestsByType and findBreakpointRequest scan it, so
   * earlier requests are found first.
   */
  private final List requests = new ArrayList();
  /**
   * Passed to every VM call made here; the constructor's second argument does not change it.
   */
  private final int timeout = 5000;
  private EventRequest currentRequest;

  public EventRequestProcessor(SoftVmInterface session, int unusedTimeout) {
    this.session = session;
  }

  /**
   * Returns 0 on success or a JDWP error code; only requests that pass their checks are added to
   * requests. Event kind 2 arms a breakpoint, kind 1 starts a step, kinds 10 and 8 set a class
   * filter, kind 40 is refused with 24, and any other kind is stored unchanged.
   */
  public final short setEventRequest(EventRequest request) {
    if(request.getEventKind() == 2) {
      LocationOnlyConstraint location;
      // A breakpoint needs a location constraint; without one the request fails with the same code
      // as a bad line.
      if((location = (LocationOnlyConstraint)request.findConstraint(LocationOnlyConstraint.class)) == null) {
        return 24;
      } else {
        ClassInfo classInfo;
        // The class id from the location must resolve through classIds, otherwise 21 is returned
        // before any method lookup.
        if((classInfo = (ClassInfo)this.session.classIds.objectById(location.getClassId())) == null) {
          return 21;
        } else {
          MethodInfo methodInfo;
          if((methodInfo = (MethodInfo)this.session.methodIds.objectById(location.getMethodId())) == null) {
            return 23;
          } else {
            MethodDebugInfo debugInfo;
            // Debug info is looked up by class name, method name and descriptor, so a method id
            // that resolves but has no compiled debug info also returns 23.
            if((debugInfo = this.session.methodInfoProvider.findMethod(classInfo.getName(), methodInfo.getName(), methodInfo.getDescriptor())) == null) {
              return 23;
            } else {
              boolean lineFound = false;
              Iterator lineIterator = debugInfo.getLines().toSortedList().iterator();

              while(lineIterator.hasNext()) {
                if(((Integer)lineIterator.next()).intValue() == (int)location.getLine()) {
                  lineFound = true;
                  break;
                }
              }

              if(!lineFound) {
                return 24;
              } else {
                // The BreakpointLocation from the VM is stored as the request's data;
                // findBreakpointRequest and removeBreakpoint depend on it being set.
                request.setData(this.session.vm.setBreakpoint(classInfo, debugInfo, (int)location.getLine(), this.timeout));
                this.requests.add(request);
                DebugLog.log("SoftJdwpEventProcessor", "Set breakpoint at %s.%s%s:%d", new Object[]{classInfo.getName(), debugInfo.getName(), debugInfo.getDescriptor(), Integer.valueOf((int)location.getLine())});
                return 0;
              }
            }
          }
        }
      }
    } else if(request.getEventKind() == 40) {
      return 24;
    } else if(request.getEventKind() == 1) {
      StepConstraint stepConstraint;
      if((stepConstraint = (StepConstraint)request.findConstraint(StepConstraint.class)) == null) {
        DebugLog.log("SoftJdwpEventProcessor", "No step constraint in step event request");
        return 10;
      } else {
        VmObject threadRef;
        // The step constraint's thread id must resolve through objectIds to an object, which is
        // then matched against each VM thread's reference.
        if((threadRef = (VmObject)this.session.objectIds.objectById(stepConstraint.getThread())) == null) {
          DebugLog.log("SoftJdwpEventProcessor", "Invalid thread in step event request");
          return 10;
        } else {
          Debugger vm = this.session.vm;
          SoftThread thread = null;
          Iterator threads = vm.getThreads().iterator();

          while(threads.hasNext()) {
            SoftThread candidate;
            if((candidate = (SoftThread)threads.next()).getThreadRef().equals(threadRef)) {
              thread = candidate;
              break;
            }
          }

          if(thread == null) {
            DebugLog.log("SoftJdwpEventProcessor", "Invalid java thread in step event request");
            return 10;
          } else {
            // The step is armed before the frames are read, so the stored locations come from the
            // thread's stack as it is after step returns.
            thread.step(stepConstraint.getDepth(), this.timeout);
            SoftFrame[] frames;
            // Frame 0 becomes the starting location and frame 1, when present, the caller; on an
            // empty stack both are null.
            SoftFrame fromFrame = (frames = thread.getFrames()).length > 0?frames[0]:null;
            SoftFrame callerFrame = frames.length >= 2?frames[1]:null;
            // reportSingleStep later compares the new top frame with this starting location to
            // decide whether a STEP_OVER has really left the line.
            stepConstraint.setLocations(fromFrame, callerFrame);
            this.requests.add(request);
            StringBuilder message = new StringBuilder("Stepping in thread ");
            message.append(thread.getName());
            message.append(", depth: %s, size: %s");
            DebugLog.log("SoftJdwpEventProcessor", message.toString(), new Object[]{stepDepthName(stepConstraint.getDepth()), stepSizeName(stepConstraint.getSize())});
            return 0;
          }
        }
      }
    } else if(request.getEventKind() != 10 && request.getEventKind() != 8) {
      if(request.getEventKind() == 4) {
        this.requests.add(request);
        return 0;
      } else {
        this.requests.add(request);
        return 0;
      }
    } else {
      String classFilter;
      // A class load or prepare request with no class pattern returns 0 without being added to
      // requests.
      if((classFilter = getClassFilter(request)) == null) {
        return 0;
      } else {
        DebugLog.log("SoftJdwpEventProcessor", "Set up class load event with filter: %s", new Object[]{classFilter});
        // The VM is given the pattern as written; matching against class names happens later in
        // matchesClassPattern.
        this.session.vm.setClassFilter(classFilter, this.timeout);
        this.requests.add(request);
        return 0;
      }
    }
  }

  /**
   * Stores a request that needs no VM setup and always reports success.
   */
  private short addPendingRequest(EventRequest request) {
    this.requests.add(request);
    return 0;
  }

  /**
   * Same class-filter setup as the kind 10 and 8 branch of setEventRequest.
   */
  private short setClassLoadRequest(EventRequest request) {
    String classFilter;
    if((classFilter = getClassFilter(request)) == null) {
      return 0;
    } else {
      DebugLog.log("SoftJdwpEventProcessor", "Set up class load event with filter: %s", new Object[]{classFilter});
      this.session.vm.setClassFilter(classFilter, this.timeout);
      this.requests.add(request);
      return 0;
    }
  }

  /**
   * Same checks and setup as the kind 2 branch of setEventRequest: the location constraint, class
   * id, method id, debug info and line must all be valid before the VM breakpoint is set.
   */
  private short setBreakpointRequest(EventRequest request) {
    LocationOnlyConstraint location;
    if((location = (LocationOnlyConstraint)request.findConstraint(LocationOnlyConstraint.class)) == null) {
      return 24;
    } else {
      ClassInfo classInfo;
      if((classInfo = (ClassInfo)this.session.classIds.objectById(location.getClassId())) == null) {
        return 21;
      } else {
        MethodInfo methodInfo;
        if((methodInfo = (MethodInfo)this.session.methodIds.objectById(location.getMethodId())) == null) {
          return 23;
        } else {
          MethodDebugInfo debugInfo;
          if((debugInfo = this.session.methodInfoProvider.findMethod(classInfo.getName(), methodInfo.getName(), methodInfo.getDescriptor())) == null) {
            return 23;
          } else {
            boolean lineFound = false;
            Iterator lineIterator = debugInfo.getLines().toSortedList().iterator();

            while(lineIterator.hasNext()) {
              if(((Integer)lineIterator.next()).intValue() == (int)location.getLine()) {
                lineFound = true;
                break;
              }
            }

            if(!lineFound) {
              return 24;
            } else {
              request.setData(this.session.vm.setBreakpoint(classInfo, debugInfo, (int)location.getLine(), this.timeout));
              this.requests.add(request);
              DebugLog.log("SoftJdwpEventProcessor", "Set breakpoint at %s.%s%s:%d", new Object[]{classInfo.getName(), debugInfo.getName(), debugInfo.getDescriptor(), Integer.valueOf((int)location.getLine())});
              return 0;
            }
          }
        }
      }
    }
  }

  private static short invalidLocationError() {
    return 24;
  }

  /**
   * Same setup as the kind 1 branch of setEventRequest, ending with the request stored and its
   * from and caller frames recorded in the step constraint.
   */
  private short setStepRequest(EventRequest request) {
    StepConstraint stepConstraint;
    if((stepConstraint = (StepConstraint)request.findConstraint(StepConstraint.class)) == null) {
      DebugLog.log("SoftJdwpEventProcessor", "No step constraint in step event request");
      return 10;
    } else {
      VmObject threadRef;
      if((threadRef = (VmObject)this.session.objectIds.objectById(stepConstraint.getThread())) == null) {
        DebugLog.log("SoftJdwpEventProcessor", "Invalid thread in step event request");
        return 10;
      } else {
        Debugger vm = this.session.vm;
        SoftThread thread = null;
        Iterator threads = vm.getThreads().iterator();

        while(threads.hasNext()) {
          SoftThread candidate;
          if((candidate = (SoftThread)threads.next()).getThreadRef().equals(threadRef)) {
            thread = candidate;
            break;
          }
        }

        if(thread == null) {
          DebugLog.log("SoftJdwpEventProcessor", "Invalid java thread in step event request");
          return 10;
        } else {
          thread.step(stepConstraint.getDepth(), this.timeout);
          SoftFrame[] frames;
          SoftFrame fromFrame = (frames = thread.getFrames()).length > 0?frames[0]:null;
          SoftFrame callerFrame = frames.length >= 2?frames[1]:null;
          stepConstraint.setLocations(fromFrame, callerFrame);
          this.requests.add(request);
          StringBuilder message;
          (message = new StringBuilder("Stepping in thread ")).append(thread.getName());
          message.append(", depth: %s, size: %s");
          DebugLog.log("SoftJdwpEventProcessor", message.toString(), new Object[]{stepDepthName(stepConstraint.getDepth()), stepSizeName(stepConstraint.getSize())});
          return 0;
        }
      }
    }
  }

  /**
   * Used only to build log text; a value outside 0 and 1 gives an "Unknown step size" message
   * instead of throwing.
   */
  private static String stepSizeName(int size) {
    switch(size) {
      case 0:
        return "STEP_MIN";
      case 1:
        return "STEP_LINE";
      default:
        StringBuilder message;
        (message = new StringBuilder("Unknown step size: ")).append(size);
        return message.toString();
    }
  }

  /**
   * Log-only names for step depths 0 to 2; any other value gives an "Unknown step depth" message.
   */
  private static String stepDepthName(int depth) {
    switch(depth) {
      case 0:
        return "STEP_INTO";
      case 1:
        return "STEP_OVER";
      case 2:
        return "STEP_OUT";
      default:
        StringBuilder message;
        (message = new StringBuilder("Unknown step depth: ")).append(depth);
        return message.toString();
    }
  }

  /**
   * Removes only the first request with this id; an unknown id leaves the list unchanged and does
   * nothing else.
   */
  public final void clearRequest(int requestId) {
      EventRequest removed = null;
      Iterator iterator = this.requests.iterator();

      while(iterator.hasNext()) {
        EventRequest request;
        if((request = (EventRequest)iterator.next()).getId() == requestId) {
          iterator.remove();
          removed = request;
          break;
        }
      }

      // The request leaves the list before its breakpoint is cleared, so a failed clear does not
      // keep it stored.
      if(removed != null) {
        this.removeBreakpoint(removed);
        // A cleared class load/prepare request no longer has the VM stop at that class's load.
        String classFilter;
        if((removed.getEventKind() == 8 || removed.getEventKind() == 10) && (classFilter = getClassFilter(removed)) != null) {
          this.session.vm.clearClassFilter(classFilter, this.timeout);
        }
      }

  }

  /**
   * Clears each request's breakpoint first and empties the list afterwards; removeBreakpoint
   * catches its own failures, so the loop always reaches clear().
   */
  private void clearAllRequests() {
    Iterator iterator = this.requests.iterator();

    while(iterator.hasNext()) {
      EventRequest request = (EventRequest)iterator.next();
      this.removeBreakpoint(request);
    }

    this.requests.clear();
  }

  /**
   * Requests without data, such as step or thread requests, need no VM cleanup.
   */
  private void removeBreakpoint(EventRequest request) {
    if(request.getData() != null) {
      try {
        this.session.vm.clearBreakpoint((BreakpointLocation)request.getData(), this.timeout);
      } catch (Throwable e) {
        DebugLog.log("SoftJdwpEventProcessor", "Removing breakpoint failed: %s", new Object[]{e.getMessage()});
      }
    }

  }

  /**
   * Checks one constraint against the thread's current state; constraint types not listed here
   * always pass.
   */
  private boolean matchesFilter(SoftThread thread, Constraint constraint) {
    if(constraint instanceof LocationOnlyConstraint) {
      LocationOnlyConstraint location = (LocationOnlyConstraint)constraint;
      ClassInfo classInfo;
      if((classInfo = (ClassInfo)this.session.classIds.objectById(location.getClassId())) == null) {
        DebugLog.log("SoftJdwpEventProcessor", "Location filter class id invalid");
        return false;
      } else {
        MethodInfo methodInfo;
        if((methodInfo = (MethodInfo)this.session.methodIds.objectById(location.getMethodId())) == null) {
          DebugLog.log("SoftJdwpEventProcessor", "Location filter method id invalid");
          return false;
        } else {
          // The frame's method debug info holds the method symbol (in its source-file slot), so
          // the filter's class, name and descriptor are turned into the same symbol form before comparing.
          String symbol = Symbols.methodSymbol(classInfo.getName(), methodInfo.getName(), methodInfo.getDescriptor());
          int line = (int)location.getLine();
          SoftFrame topFrame = thread.getFrames()[0];
          return symbol.equals(topFrame.getMethodDebugInfo().getFunctionName()) && line == topFrame.getLine();
        }
      }
    } else if(constraint instanceof CountConstraint) {
      CountConstraint counter;
      (counter = (CountConstraint)constraint).decrement();
      return counter.getCount() == 0;
    } else if(constraint instanceof ThreadOnlyConstraint) {
      ThreadOnlyConstraint threadFilter;
      VmObject threadRef;
      if((threadRef = (VmObject)this.session.objectIds.objectById((threadFilter = (ThreadOnlyConstraint)constraint).getThread())) == null) {
        DebugLog.log("SoftJdwpEventProcessor", "Location filter thread id invalid");
        return false;
      } else {
        // Passes only when the filter's thread id resolves and equals the reporting thread's
        // reference.
        return threadRef.equals(thread.getThreadRef());
      }
    } else if(constraint instanceof InstanceOnlyConstraint) {
      InstanceOnlyConstraint instanceFilter = (InstanceOnlyConstraint)constraint;
      VmObject instance = (VmObject)this.session.objectIds.objectById(instanceFilter.getInstance());
      MemoryValue thisValue;
      // Passes when the top frame has no "this" and the filter's instance id does not resolve, or
      // when both exist and "this" read as an object equals the instance; a mix of the two fails.
      if((thisValue = thread.getFrames()[0].getVariable("this")) == null) {
        if(instance == null && thisValue == null) {
          return true;
        }
      } else if(instance != null) {
        return thisValue.readObject(this.session.vm.getClassRegistry()).equals(instance);
      }

      return false;
    } else {
      return true;
    }
  }

  /**
   * Evaluates constraints in order and stops at the first failure, so count constraints after a
   * failing one are not decremented on that hit.
   */
  private boolean matchesAllFilters(SoftThread thread, EventRequest request) {
    boolean matches = true;
    Iterator constraints = request.getConstraints().iterator();

    while(constraints.hasNext()) {
      Constraint constraint = (Constraint)constraints.next();
      matches = this.matchesFilter(thread, constraint);
      if(!matches) {
        StringBuilder message;
        (message = new StringBuilder("Constraint ")).append(constraint);
        message.append(" for event ");
        message.append(request);
        message.append(" not fulfilled");
        DebugLog.log("SoftJdwpEventProcessor", message.toString(), new Object[0]);
        break;
      }
    }

    return matches;
  }

  /**
   * Suspend policy 2 suspends every thread except the one that reported the event, and any other
   * policy does nothing here; the reporting thread is not suspended by this method.
   */
  private void applySuspendPolicy(SoftThread thread, int suspendPolicy) {
    switch(suspendPolicy) {
      case 2:
        Iterator threads = this.session.vm.getThreads().iterator();

        while(threads.hasNext()) {
          SoftThread other;
          if((other = (SoftThread)threads.next()) != thread) {
            other.suspend(this.timeout);
          }
        }

        return;
      default:

    }
  }

  /**
   * With no writer the step event is dropped and the thread is not resumed here.
   */
  public final void reportSingleStep(SoftThread thread) {
    if(this.session.writer == null) {
      return;
    }

    DebugLog.log("SoftJdwpEventProcessor", "processing single step event");
    EventRequest stepRequest = null;
    StepConstraint stepConstraint = null;
    // Takes the first kind 1 request whose step constraint names this thread; requests without a
    // step constraint are skipped.
    Iterator stepRequests = this.getRequestsByType(1).iterator();

    while(stepRequests.hasNext()) {
      EventRequest candidate = (EventRequest)stepRequests.next();
      if((stepConstraint = (StepConstraint)candidate.findConstraint(StepConstraint.class)) == null) {
        continue;
      }
      VmObject threadRef = (VmObject)this.session.objectIds.objectById(stepConstraint.getThread());
      if(thread.getThreadRef().equals(threadRef)) {
        stepRequest = candidate;
        break;
      }
    }

    if(stepRequest == null) {
      DebugLog.log("SoftJdwpEventProcessor", "Found no matching step request for stepping event, this should not happen");
      return;
    }

    // For STEP_OVER (depth 1), a stop on the same line in the same method as the starting frame is
    // not reported; the step is re-armed from the same locations and the thread resumed until it
    // reaches a different line.
    if(stepConstraint.getDepth() == 1 && thread.getFrames().length > 0 && thread.getFrames()[0].getLine() == stepConstraint.getFrom().getLine()
        && thread.getFrames()[0].getMethodDebugInfo().getName().equals(stepConstraint.getFrom().getMethodDebugInfo().getName())) {
      DebugLog.log("SoftJdwpEventProcessor", "Doing another step to get to different line for STEP_OVER");
      thread.setupStep(stepConstraint.getDepth(), this.timeout, stepConstraint.getFrom(), stepConstraint.getTo());
      thread.resume(this.timeout);
      return;
    }

    // When a constraint fails the method returns without writing an event and without resuming the
    // thread.
    if(!this.matchesAllFilters(thread, stepRequest)) {
      return;
    }

    this.applySuspendPolicy(thread, stepRequest.getSuspendPolicy());
    ClassInfo classInfo = null;
    MethodInfo methodInfo = null;
    int line = -1;
    // With no frames, class and method stay null and line stays -1; the ids written for null come
    // from idOf.
    if(thread.getFrames().length != 0) {
      classInfo = thread.getFrames()[0].getClassInfo();
      methodInfo = thread.getFrames()[0].getMethod();
      line = thread.getFrames()[0].getLine();
    }

    if(classInfo == null || methodInfo == null) {
      DebugLog.log("SoftJdwpEventProcessor", "No Java frames on stack after stepping");
    }

    // JDWP type tag: 1 class, 2 interface, 3 array
    int typeTag = 1;
    if(classInfo != null) {
      if(classInfo.isArray()) {
        typeTag = 3;
      } else if(classInfo.isInterface()) {
        typeTag = 2;
      }
    }

    // line numbers this high are reported as unknown
    if(line >= 1048576) {
      line = -1;
    }

    this.session.writer.begin();

    try {
      // The packet holds one event: the suspend policy, a count of 1, event kind 1, request id,
      // thread id, and a location made of type tag, class id, method id and line.
      this.session.writer.writeByte((byte)stepRequest.getSuspendPolicy());
      this.session.writer.writeInt(1);
      this.session.writer.writeByte((byte)1);
      this.session.writer.writeInt(stepRequest.getId());
      this.session.writer.writeId(this.session.objectIds.idOf(thread.getThreadRef()));
      this.session.writer.writeByte((byte)typeTag);
      this.session.writer.writeLong(this.session.classIds.idOf(classInfo));
      this.session.writer.writeLong(this.session.methodIds.idOf(methodInfo));
      this.session.writer.writeLong(line);
      this.session.writer.end();
    } catch (IOException e) {
      throw new DebuggerException("couldn't report break point event", e);
    }
  }

  /**
   * Breakpoint requests and kind 40 requests are both looked up, but only kind 2 produces an
   * event; any other match, or no match, returns without resuming the thread.
   */
  public final void reportBreakpointHit(SoftThread thread, BreakpointLocation location) {
    EventRequest request;
    if((request = this.findBreakpointRequest(location)) == null) {
      return;
    }

    if(request.getEventKind() == 2) {
      this.reportBreakpointEvent(thread, request);
    }
  }

  /**
   * The location reported is the one stored in the request's constraint, not one read from the
   * thread's frames.
   */
  private void reportBreakpointEvent(SoftThread thread, EventRequest request) {
    if(this.session.writer != null) {
      DebugLog.log("SoftJdwpEventProcessor", "processing breakpoint event");
      LocationOnlyConstraint location;
      if((location = (LocationOnlyConstraint)request.findConstraint(LocationOnlyConstraint.class)) == null) {
        DebugLog.log("SoftJdwpEventProcessor", "No location in breakpoint request! This should never happen");
        // A request that fails its filters or has no location resumes the thread, so a filtered
        // breakpoint does not leave it stopped.
        thread.resume(this.timeout);
      } else if(!this.matchesAllFilters(thread, request)) {
        thread.resume(this.timeout);
      } else {
        this.applySuspendPolicy(thread, request.getSuspendPolicy());
        this.session.writer.begin();

        try {
          this.session.writer.writeByte((byte)request.getSuspendPolicy());
          this.session.writer.writeInt(1);
          this.session.writer.writeByte((byte)2);
          this.session.writer.writeInt(request.getId());
          this.session.writer.writeId(this.session.objectIds.idOf(thread.getThreadRef()));
          this.session.writer.writeByte(location.getTag());
          this.session.writer.writeLong(location.getClassId());
          this.session.writer.writeLong(location.getMethodId());
          this.session.writer.writeLong(location.getLine());
          this.session.writer.end();
        } catch (IOException e) {
          throw new DebuggerException("couldn't report break point event", e);
        }
      }
    }
  }

  private static void noopStart() {
  }

  private static void noopStop() {
  }

  /**
   * Reports an exception event for the thrown object given as exception; with no writer the thread
   * is resumed at once.
   */
  public final void reportException(SoftThread thread, VmObject exception, boolean caught) {
    if(this.session.writer == null) {
      thread.resume(this.timeout);
      return;
    }

    List exceptionRequests = this.getRequestsByType(4);
    String typeName = exception.getTypeName();
    ArrayList matching = new ArrayList();
    Iterator iterator = exceptionRequests.iterator();

    while(iterator.hasNext()) {
      EventRequest request = (EventRequest)iterator.next();
      String classFilter;
      // A request whose class pattern does not match the exception's type name is skipped;
      // requests without a pattern are kept.
      if((classFilter = getClassFilter(request)) != null && !matchesClassPattern(typeName, classFilter)) {
        continue;
      }

      ExceptionOnlyConstraint exceptionFilter;
      ClassInfo filterClass;
      // With an exception filter, a request is skipped when the filter class resolves and the
      // exception is not a subtype of it, or when neither flag fits; for example a caught
      // exception against a filter with caught false and uncaught true is skipped.
      if((exceptionFilter = (ExceptionOnlyConstraint)request.findConstraint(ExceptionOnlyConstraint.class)) != null
          && ((filterClass = (ClassInfo)this.session.classIds.objectById(exceptionFilter.getClassId())) != null
              && !exception.getClassInfo().isSubclassOf(this.session.vm.getClassRegistry(), filterClass)
              || (!exceptionFilter.isCaught() || !caught) && (!exceptionFilter.isUncaught() || caught))) {
        continue;
      }

      matching.add(request);
    }

    // A pending step on this thread is re-armed from its stored locations so that stepping can
    // continue after the exception stop.
    iterator = this.getRequestsByType(1).iterator();

    while(iterator.hasNext()) {
      EventRequest stepRequest = (EventRequest)iterator.next();
      StepConstraint stepConstraint = (StepConstraint)stepRequest.findConstraint(StepConstraint.class);
      VmObject threadRef = (VmObject)this.session.objectIds.objectById(stepConstraint.getThread());
      if(thread.getThreadRef().equals(threadRef)) {
        DebugLog.log("SoftJdwpEventProcessor", "Setting up step filter after class prepare event");
        thread.setupStep(stepConstraint.getDepth(), this.timeout, stepConstraint.getFrom(), stepConstraint.getTo());
        break;
      }
    }

    SoftFrame topFrame;
    // Matches are reversed and only the first is written, so the latest matching request, by
    // insertion order, is reported; with no match the thread is resumed.
    if((topFrame = thread.getFrames().length > 0?thread.getFrames()[0]:null) != null && !matching.isEmpty()) {
      Collections.reverse(matching);
      iterator = matching.iterator();
      if(iterator.hasNext()) {
        EventRequest request = (EventRequest)iterator.next();
        this.session.writer.begin();

        try {
          this.session.writer.writeByte((byte)request.getSuspendPolicy());
          this.session.writer.writeInt(1);
          this.session.writer.writeByte((byte)request.getEventKind());
          this.session.writer.writeInt(request.getId());
          this.session.writer.writeId(this.session.objectIds.idOf(thread.getThreadRef()));
          // Throw location and catch location are both written from the top frame, with the
          // exception object between them as a tagged value.
          this.session.writer.writeByte((byte)1);
          this.session.writer.writeLong(this.session.classIds.idOf(topFrame.getClassInfo()));
          this.session.writer.writeLong(this.session.methodIds.idOf(topFrame.getMethod()));
          this.session.writer.writeLong(topFrame.getLine());
          Value value = new ConstantValue(this.session.vm.getMemoryAccess(), exception.getAddress(), ValueType.Object);
          this.writeValue(value, this.session.writer);
          this.session.writer.writeByte((byte)1);
          this.session.writer.writeLong(this.session.classIds.idOf(topFrame.getClassInfo()));
          this.session.writer.writeLong(this.session.methodIds.idOf(topFrame.getMethod()));
          this.session.writer.writeLong(topFrame.getLine());
          this.session.writer.end();
        } catch (IOException e) {
          throw new DebuggerException("couldn't report break point event", e);
        }
      }
    } else {
      thread.resume(this.timeout);
    }
  }

  /**
   * Writes the JDWP tag byte for the value's type followed by its contents; object values are
   * written as a tag plus an object id.
   */
  private void writeValue(Value value, CommandWriter writer) throws IOException {
    if(value.getType() == ValueType.Void) {
      writer.writeByte((byte)86);
    } else if(value.getType() == ValueType.Boolean) {
      writer.writeByte((byte)90);
      writer.writeBoolean(value.getBoolean());
    } else if(value.getType() == ValueType.Byte) {
      writer.writeByte((byte)66);
      writer.writeByte(value.getByte());
    } else if(value.getType() == ValueType.Short) {
      writer.writeByte((byte)83);
      writer.writeShort(value.getShort());
    } else if(value.getType() == ValueType.Char) {
      writer.writeByte((byte)67);
      writer.writeChar(value.getChar());
    } else if(value.getType() == ValueType.Int) {
      writer.writeByte((byte)73);
      writer.writeInt(value.getInt());
    } else if(value.getType() == ValueType.Long) {
      writer.writeByte((byte)74);
      writer.writeLong(value.getLong());
    } else if(value.getType() == ValueType.Float) {
      writer.writeByte((byte)70);
      writer.writeFloat(value.getFloat());
    } else if(value.getType() == ValueType.Double) {
      writer.writeByte((byte)68);
      writer.writeDouble(value.getDouble());
    } else {
      VmObject object;
      // A value of Unknown type, a zero pointer, or an object that cannot be read are all sent as
      // a null object: the plain object tag with id 0.
      if(value.getType() == ValueType.Unknown || value.getPointer() == 0L) {
        writer.writeByte((byte)76);
        writer.writeId(0L);
      } else if((object = value.readObject(this.session.vm.getClassRegistry())) == null) {
        writer.writeByte((byte)76);
        writer.writeId(0L);
      } else {
        ClassInfo classInfo;
        if((classInfo = object.getClassInfo()) == null) {
          DebugLog.log("SoftJdwpEventProcessor", "This should never happen!", new Object[0]);
        }

        // Array is checked first, then the subtype tests in fixed order, and the first match picks
        // the tag; any other class gets the plain object tag.
        if(classInfo.isArray()) {
          writer.writeByte((byte)91);
        } else if(classInfo.isSubclassOf(this.session.vm.getClassRegistry(), "java/lang/String")) {
          writer.writeByte((byte)115);
        } else if(classInfo.isSubclassOf(this.session.vm.getClassRegistry(), "java/lang/Thread")) {
          writer.writeByte((byte)116);
        } else if(classInfo.isSubclassOf(this.session.vm.getClassRegistry(), "java/lang/ThreadGroup")) {
          writer.writeByte((byte)103);
        } else if(classInfo.isSubclassOf(this.session.vm.getClassRegistry(), "java/lang/ClassLoader")) {
          writer.writeByte((byte)108);
        } else if(classInfo.isSubclassOf(this.session.vm.getClassRegistry(), "java/lang/Class")) {
          writer.writeByte((byte)99);
        } else {
          writer.writeByte((byte)76);
        }

        writer.writeId(this.session.objectIds.idOf(object));
      }
    }

  }

  /**
   * Writes one composite packet with an event for each stored kind 6 request; with none, the
   * packet still goes out with a count of 0.
   */
  public final void reportThreadStart(long threadId) {
    if(this.session.writer != null) {
      DebugLog.log("SoftJdwpEventProcessor", "processing thread start event");
      List startRequests = this.getRequestsByType(6);
      this.session.writer.begin();

      try {
        // Suspend policy byte 0 is always sent, whatever the requests asked for.
        this.session.writer.writeByte((byte)0);
        this.session.writer.writeInt(startRequests.size());
        Iterator iterator = startRequests.iterator();

        while(iterator.hasNext()) {
          EventRequest request = (EventRequest)iterator.next();
          this.session.writer.writeByte((byte)6);
          this.session.writer.writeInt(request.getId());
          this.session.writer.writeId(threadId);
        }

        this.session.writer.end();
      } catch (IOException e) {
        throw new DebuggerException("couldn't report thread start event", e);
      }
    }
  }

  /**
   * Same layout as reportThreadStart, using kind 7 requests and the thread's id.
   */
  public final void reportThreadDeath(long threadId) {
    if(this.session.writer != null) {
      DebugLog.log("SoftJdwpEventProcessor", "processing thread death event");
      List deathRequests = this.getRequestsByType(7);
      this.session.writer.begin();

      try {
        this.session.writer.writeByte((byte)0);
        this.session.writer.writeInt(deathRequests.size());
        Iterator iterator = deathRequests.iterator();

        while(iterator.hasNext()) {
          EventRequest request = (EventRequest)iterator.next();
          this.session.writer.writeByte((byte)7);
          this.session.writer.writeInt(request.getId());
          this.session.writer.writeId(threadId);
        }

        this.session.writer.end();
      } catch (IOException e) {
        throw new DebuggerException("couldn't report thread death event", e);
      }
    }
  }

  /**
   * A null thread is allowed while no request matches; the early return below covers that case
   * before the thread is used.
   */
  public final void reportClassPrepare(SoftThread thread, ClassInfo classInfo) {
    if(this.session.writer == null) {
      return;
    }

    ArrayList matching = new ArrayList();
    Iterator iterator = this.getRequestsByType(8).iterator();

    while(iterator.hasNext()) {
      EventRequest request = (EventRequest)iterator.next();
      ClassMatchConstraint includeFilter;
      ClassExcludeConstraint excludeFilter;
      // A request is skipped when its include pattern (ClassMatchConstraint) does not match the class name
      // or its exclude pattern (ClassExcludeConstraint) does.
      if((includeFilter = (ClassMatchConstraint)request.findConstraint(ClassMatchConstraint.class)) != null && !matchesClassPattern(classInfo.getName(), includeFilter.getClassPattern())
          || (excludeFilter = (ClassExcludeConstraint)request.findConstraint(ClassExcludeConstraint.class)) != null && matchesClassPattern(classInfo.getName(), excludeFilter.getClassPattern())) {
        continue;
      }

      matching.add(request);
    }

    iterator = this.getRequestsByType(1).iterator();

    while(iterator.hasNext()) {
      EventRequest stepRequest = (EventRequest)iterator.next();
      StepConstraint stepConstraint = (StepConstraint)stepRequest.findConstraint(StepConstraint.class);
      VmObject threadRef = (VmObject)this.session.objectIds.objectById(stepConstraint.getThread());
      // A step pending on this thread is re-armed from its stored locations, as in the exception
      // path.
      if(thread != null && thread.getThreadRef().equals(threadRef)) {
        DebugLog.log("SoftJdwpEventProcessor", "Setting up step filter after class prepare event");
        thread.setupStep(stepConstraint.getDepth(), this.timeout, stepConstraint.getFrom(), stepConstraint.getTo());
        break;
      }
    }

    // With a thread present, a packet is written even when no request matched, carrying zero
    // events.
    if(matching.isEmpty() && thread == null) {
      return;
    }

    this.session.writer.begin();

    try {
      // The suspend policy byte is always 1 here, not each request's own policy.
      this.session.writer.writeByte((byte)1);
      this.session.writer.writeInt(matching.size());
      iterator = matching.iterator();

      while(iterator.hasNext()) {
        EventRequest request = (EventRequest)iterator.next();
        StringBuilder message;
        (message = new StringBuilder("Reporting class prepare event ")).append(request);
        message.append(" to JDWP client for class %s");
        DebugLog.log("SoftJdwpEventProcessor", message.toString(), new Object[]{classInfo.getName()});
        this.session.writer.writeByte((byte)request.getEventKind());
        this.session.writer.writeInt(request.getId());
        this.session.writer.writeId(this.session.objectIds.idOf(thread == null ? null : thread.getThreadRef()));
        if(classInfo.isArray()) {
          this.session.writer.writeByte((byte)3);
        } else if(classInfo.isInterface()) {
          this.session.writer.writeByte((byte)2);
        } else {
          this.session.writer.writeByte((byte)1);
        }

        // Each event carries the class type tag, class id, signature and a fixed status of 7.
        this.session.writer.writeId(this.session.classIds.idOf(classInfo));
        this.session.writer.writeString(classInfo.getSignature());
        this.session.writer.writeInt(7);
      }

      this.session.writer.end();
    } catch (IOException e) {
      throw new DebuggerException("couldn't report class prepare event", e);
    }
  }

  /**
   * Returns the pattern of the request's ClassMatchConstraint, or null when it has none.
   */
  private static String getClassFilter(EventRequest request) {
    ClassMatchConstraint classMatch;
    return (classMatch = (ClassMatchConstraint)request.findConstraint(ClassMatchConstraint.class)) != null?classMatch.getClassPattern():null;
  }

  /**
   * Dots become slashes so the pattern matches internal names; a leading '*' means suffix match, a
   * trailing '*' prefix match, and anything else an exact match. For example, "java.lang.*"
   * becomes the prefix "java/lang/" and matches "java/lang/String", while "*" alone matches every
   * name.
   */
  private static boolean matchesClassPattern(String className, String pattern) {
    if(pattern == null) {
      return false;
    } else {
      String internalPattern = pattern.replace('.', '/');
      if(internalPattern.startsWith("*")) {
        return className.endsWith(internalPattern.substring(1));
      } else if(internalPattern.endsWith("*")) {
        return className.startsWith(internalPattern.substring(0, internalPattern.length() - 1));
      } else {
        return className.equals(internalPattern);
      }
    }
  }

  /**
   * Writes a single VM death event with suspend policy 0 and request id 0, whether or not any
   * request asked for it.
   */
  public final void reportVmDeath() {
      if(this.session.writer != null) {
        DebugLog.log("SoftJdwpEventProcessor", "processing vm death event");
        this.session.writer.begin();

        try {
          this.session.writer.writeByte((byte)0);
          this.session.writer.writeInt(1);
          this.session.writer.writeByte((byte)99);
          this.session.writer.writeInt(0);
          this.session.writer.end();
        } catch (IOException e) {
          throw new DebuggerException("couldn't report vm death event", e);
        }
      }

  }

  /**
   * Returns the first kind 2 or kind 40 request whose stored BreakpointLocation equals the given
   * one, or null when none does.
   */
  private EventRequest findBreakpointRequest(BreakpointLocation location) {
    Iterator iterator = this.requests.iterator();

    EventRequest request;
    do {
      do {
        if(!iterator.hasNext()) {
          return null;
        }

        request = (EventRequest)iterator.next();
      } while(request.getEventKind() != 2 && request.getEventKind() != 40);
    } while(request.getData() == null || !((BreakpointLocation)request.getData()).equals(location));

    return request;
  }

  /**
   * Builds a new list, so callers can loop over the result while requests is changed.
   */
  private List getRequestsByType(int eventKind) {
    ArrayList result = new ArrayList();
    Iterator iterator = this.requests.iterator();

    while(iterator.hasNext()) {
      EventRequest request;
      if((request = (EventRequest)iterator.next()).getEventKind() == eventKind) {
        result.add(request);
      }
    }

    return result;
  }
}
