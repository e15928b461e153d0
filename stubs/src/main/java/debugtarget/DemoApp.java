// Stand-in for a compiled app and the runtime classes it uses: classes, fields, methods, line tables, locals, method bodies (debug target).
package debugtarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app the debug target runs: its sources (written with -write), its classes with their fields and
 * methods, the line numbers and locals of each method, and a body per method that runs line by line
 * over the target's memory.
 */
final class DemoApp {
    static final int PUBLIC = 0x1, PRIVATE = 0x2, STATIC = 0x8;

    /** One line of a method body; calls {@link Frame#at(int)} before the line's work. */
    interface Body {
        long run(Frame f);
    }

    static final class Cls {
        final String name, superName;
        final boolean boot;
        final List<Fld> fields = new ArrayList<>();
        final List<Mth> methods = new ArrayList<>();
        int instanceSize = 16, staticSize = Runtime.CLASS_DATA;
        long record;  // file address of the class-info record
        long clazz;   // runtime Class struct, 0 until initialised

        Cls(String name, String superName, boolean boot) {
            this.name = name;
            this.superName = superName;
            this.boot = boot;
        }

        Fld field(String name, String desc, int access) {
            Fld f = new Fld(this, name, desc, access);
            int size = DemoApp.size(desc);
            if ((access & STATIC) != 0) {
                f.offset = staticSize = align(staticSize, size);
                staticSize += size;
            } else {
                f.offset = instanceSize = align(instanceSize, size);
                instanceSize += size;
            }
            fields.add(f);
            return f;
        }

        Mth method(String name, String desc, int access, int[] lines, Body body, String... locals) {
            Mth m = new Mth(this, name, desc, access, lines, body);
            for (int i = 0; i < locals.length; i++) {
                String[] l = locals[i].split(",");
                m.locals.add(new Local(l[0], l[1], Integer.parseInt(l[2]), Integer.parseInt(l[3]), i, l.length > 4));
            }
            methods.add(m);
            return m;
        }

        Fld field(String name) {
            for (Fld f : fields) {
                if (f.name.equals(name)) {
                    return f;
                }
            }
            throw new IllegalArgumentException(this.name + "." + name);
        }
    }

    static final class Fld {
        final Cls owner;
        final String name, desc;
        final int access;
        int offset;

        Fld(Cls owner, String name, String desc, int access) {
            this.owner = owner;
            this.name = name;
            this.desc = desc;
            this.access = access;
        }

        boolean isStatic() {
            return (access & STATIC) != 0;
        }
    }

    static final class Mth {
        final Cls owner;
        final String name, desc;
        final int access;
        final int[] lines;
        final Body body;
        final List<Local> locals = new ArrayList<>();
        long impl, bptable, linetable;
        int size;

        Mth(Cls owner, String name, String desc, int access, int[] lines, Body body) {
            this.owner = owner;
            this.name = name;
            this.desc = desc;
            this.access = access;
            this.lines = lines;
            this.body = body;
        }

        boolean isStatic() {
            return (access & STATIC) != 0;
        }

        /** The symbol the compiler gives the method's function. */
        String symbol() {
            return "[J]" + owner.name.replace('/', '.') + "." + name + desc;
        }

        Local local(String name) {
            for (Local l : locals) {
                if (l.name.equals(name)) {
                    return l;
                }
            }
            throw new IllegalArgumentException(symbol() + " has no local " + name);
        }

        int frameSize() {
            return Math.max(8, 8 * locals.size());
        }
    }

    /** A local variable: one 8-byte slot at fp + 8 * index. */
    static final class Local {
        final String name, desc;
        final int start, end, index;
        final boolean arg;

        Local(String name, String desc, int start, int end, int index, boolean arg) {
            this.name = name;
            this.desc = desc;
            this.start = start;
            this.end = end;
            this.index = index;
            this.arg = arg;
        }

        int offset() {
            return 8 * index;
        }
    }

    static final String[] MAIN_JAVA = {
        "package demo;",
        "",
        "public class Main {",
        "    static int runs = 1;",
        "",
        "    public static void main(String[] args) {",
        "        Point p = new Point(3, 4);",
        "        int[] data = {1, 2, 3};",
        "        String label = \"sum\";",
        "        int total = p.sum();",
        "        total = total + data[1];",
        "        runs = runs + total;",
        "    }",
        "",
        "    static int square(int n) {",
        "        return n * n;",
        "    }",
        "}",
    };
    static final String[] POINT_JAVA = {
        "package demo;",
        "",
        "class Point {",
        "    int x;",
        "    int y;",
        "",
        "    Point(int x, int y) {",
        "        this.x = x;",
        "        this.y = y;",
        "    }",
        "",
        "    int sum() {",
        "        int s = x + y;",
        "        return s;",
        "    }",
        "}",
    };
    static final String[] WORKER_JAVA = {
        "package demo;",
        "",
        "class Worker {",
        "    static void run() {",
        "        Main.awaitEnd(); // the worker thread waits here until main has ended",
        "    }",
        "}",
    };

    final List<Cls> classes = new ArrayList<>();
    final Cls object, classClass, string, thread, threadGroup, arrayList, main, point, worker;
    final Mth mainMethod, workerRun;

    DemoApp(Runtime vm) {
        object = add(new Cls("java/lang/Object", null, true));
        object.method("<init>", "()V", PUBLIC, new int[0], f -> 0);
        // Builds the text from the class name with dots and the hex of the receiver's own
        // reference value, whereas java.lang.Object.toString appends the hex of hashCode(), so an
        // overriding hashCode never changes this result.
        object.method("toString", "()Ljava/lang/String;", PUBLIC, new int[0], f -> vm.newString(
                vm.className(f.p(0)).replace('/', '.') + "@" + Long.toHexString(f.p(0))), "this,Ljava/lang/Object;,0,0,arg");
        classClass = add(new Cls("java/lang/Class", "java/lang/Object", true));
        classClass.method("forName", "(Ljava/lang/String;)Ljava/lang/Class;", PUBLIC | STATIC, new int[0],
                f -> vm.classForName(f.silent ? null : f.thread, vm.readString(f.p(0))), "name,Ljava/lang/String;,0,0,arg");
        string = add(new Cls("java/lang/String", "java/lang/Object", true));
        string.field("value", "[C", PRIVATE);
        string.field("offset", "I", PRIVATE);
        string.field("count", "I", PRIVATE);
        // Of java.lang.String's many methods only length() is declared in this stub, and it
        // answers straight from the count field.
        string.method("length", "()I", PUBLIC, new int[0], f -> vm.getField(f.p(0), string.field("count")),
                "this,Ljava/lang/String;,0,0,arg");
        thread = add(new Cls("java/lang/Thread", "java/lang/Object", true));
        thread.field("name", "Ljava/lang/String;", PRIVATE);
        thread.field("group", "Ljava/lang/ThreadGroup;", PRIVATE);
        thread.field("daemon", "Z", PRIVATE);
        thread.method("getName", "()Ljava/lang/String;", PUBLIC, new int[0], f -> vm.getField(f.p(0), thread.field("name")),
                "this,Ljava/lang/Thread;,0,0,arg");
        threadGroup = add(new Cls("java/lang/ThreadGroup", "java/lang/Object", true));
        threadGroup.field("name", "Ljava/lang/String;", PRIVATE);
        threadGroup.field("parent", "Ljava/lang/ThreadGroup;", PRIVATE);
        threadGroup.field("groups", "Ljava/util/ArrayList;", PRIVATE);
        // java.util.ArrayList gets just these two fields and no methods here, not even a
        // constructor, unlike the library class.
        arrayList = add(new Cls("java/util/ArrayList", "java/lang/Object", true));
        arrayList.field("array", "[Ljava/lang/Object;", PRIVATE);
        arrayList.field("size", "I", PRIVATE);

        main = add(new Cls("demo/Main", "java/lang/Object", false));
        Fld runs = main.field("runs", "I", STATIC);
        point = add(new Cls("demo/Point", "java/lang/Object", false));
        Fld x = point.field("x", "I", 0);
        Fld y = point.field("y", "I", 0);
        Mth init = point.method("<init>", "(II)V", 0, new int[] {8, 9, 10}, f -> {
            f.at(8);
            vm.setField(f.p("this"), x, f.i("x"));
            f.at(9);
            vm.setField(f.p("this"), y, f.i("y"));
            f.at(10);
            return 0;
        }, "this,Ldemo/Point;,8,10,arg", "x,I,8,10,arg", "y,I,8,10,arg");
        Mth sum = point.method("sum", "()I", 0, new int[] {13, 14}, f -> {
            f.at(13);
            f.set("s", (int) (vm.getField(f.p("this"), x) + vm.getField(f.p("this"), y)));
            f.at(14);
            return f.i("s");
        }, "this,Ldemo/Point;,13,14,arg", "s,I,14,14");
        mainMethod = main.method("main", "([Ljava/lang/String;)V", PUBLIC | STATIC, new int[] {7, 8, 9, 10, 11, 12, 13}, f -> {
            f.at(7);
            f.set("p", vm.newInstance(f, point, init, 3, 4));
            f.at(8);
            f.set("data", vm.newArray("[I", 1, 2, 3));
            f.at(9);
            f.set("label", vm.newString("sum"));
            f.at(10);
            f.set("total", (int) vm.call(f, sum, f.p("p")));
            f.at(11);
            f.set("total", f.i("total") + (int) vm.getElement(f.p("data"), 1));
            f.at(12);
            vm.setStatic(runs, (int) vm.getStatic(runs) + f.i("total"));
            f.at(13);
            return 0;
        }, "args,[Ljava/lang/String;,7,13,arg", "p,Ldemo/Point;,8,13", "data,[I,9,13", "label,Ljava/lang/String;,10,13",
                "total,I,11,13");
        main.method("square", "(I)I", STATIC, new int[] {16}, f -> {
            f.at(16);
            return f.i("n") * f.i("n");
        }, "n,I,16,16,arg");
        worker = add(new Cls("demo/Worker", "java/lang/Object", false));
        workerRun = worker.method("run", "()V", STATIC, new int[] {5, 6}, f -> {
            f.at(5);
            vm.awaitMainEnd(f.thread);
            f.at(6);
            return 0;
        });
    }

    private Cls add(Cls c) {
        classes.add(c);
        return c;
    }

    /** Static initialisers of the app's classes. */
    void staticInit(Runtime vm, Cls c) {
        if (c == main) {
            vm.setStatic(main.field("runs"), 1);
        }
    }

    String[] source(Cls c) {
        return c == main ? MAIN_JAVA : c == point ? POINT_JAVA : c == worker ? WORKER_JAVA : null;
    }

    Cls find(String name) {
        for (Cls c : classes) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    static int size(String desc) {
        switch (desc.charAt(0)) {
        case 'Z':
        case 'B':
            return 1;
        case 'C':
        case 'S':
            return 2;
        case 'I':
        case 'F':
            return 4;
        default:
            return 8;
        }
    }

    static int align(int v, int a) {
        return (v + a - 1) & -a;
    }

    /** Parameter descriptors of a method descriptor. */
    static List<String> params(String desc) {
        List<String> out = new ArrayList<>();
        int i = 1;
        while (desc.charAt(i) != ')') {
            int start = i;
            while (desc.charAt(i) == '[') {
                i++;
            }
            i = desc.charAt(i) == 'L' ? desc.indexOf(';', i) + 1 : i + 1;
            out.add(desc.substring(start, i));
        }
        return out;
    }

    static List<String> primitives() {
        return Arrays.asList("Z", "B", "S", "C", "I", "J", "F", "D");
    }
}
