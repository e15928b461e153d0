// Stand-in for a stack frame of the app's runtime on a device: locals in target memory, the current line (debug target).
package debugtarget;

/** A method activation: its locals live in target memory at fp + 8 * index. */
final class Frame {
    final Runtime vm;
    final Runtime.VmThread thread;
    final DemoApp.Mth method;
    final long fp;
    /** Frames of debugger invocations run without stops and are not on the thread's stack. */
    final boolean silent;
    int line;

    Frame(Runtime vm, Runtime.VmThread thread, DemoApp.Mth method, boolean silent) {
        this.vm = vm;
        this.thread = thread;
        this.method = method;
        this.silent = silent;
        this.fp = vm.memory.allocate(method.frameSize());
        this.line = method.lines.length > 0 ? method.lines[0] : 0;
    }

    /** Reaches a line: the runtime's hook (suspend, breakpoint, step) runs first. */
    void at(int line) {
        this.line = line;
        if (!silent) {
            vm.hook(this);
        }
    }

    /** Address of the line's code, inside [impl, impl + size) of the running image. */
    long pc() {
        int i = 0;
        while (i < method.lines.length && method.lines[i] != line) {
            i++;
        }
        return method.impl + vm.slide + 4L * i;
    }

    long p(int index) {
        return vm.memory.getPointer(fp + 8L * index);
    }

    long p(String name) {
        return vm.memory.getPointer(fp + method.local(name).offset());
    }

    int i(String name) {
        return vm.memory.getInt(fp + method.local(name).offset());
    }

    void set(String name, long value) {
        DemoApp.Local l = method.local(name);
        vm.memory.putLong(fp + l.offset(), value, DemoApp.size(l.desc));
    }

    void setSlot(int index, long value, int size) {
        vm.memory.putLong(fp + 8L * index, value, size);
    }
}
