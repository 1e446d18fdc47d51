/*
 * Rewrites the bytecode of three classes as the launch wrapper loads them, and leaves every other
 * class untouched. transform routes each class by its raw or transformed name. Each handler parses
 * the bytes into a ClassNode, runs pattern-matching edits over its methods, and serialises the
 * class again only if an edit reported a change. The SplashProgress edits pin its colors, force
 * the enabled flag, fix two texture paths and divert the properties writer. The runner edits swap
 * drawing blocks for static calls into the BetterStartSplash hook class, and the Minecraft edits
 * redirect the Display icon and title calls.
 */
package ru.gartazo.betterstart.core;

import java.util.ListIterator;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class BetterStartTransformer implements IClassTransformer {
    /**
     * Each target is named twice: the dotted form matches the names passed to transform, and the
     * slash form matches owners inside bytecode instructions.
     */
    private static final String SPLASH = "cpw.mods.fml.client.SplashProgress";
    private static final String SPLASH_INTERNAL = "cpw/mods/fml/client/SplashProgress";
    private static final String SPLASH_RUNNER = "cpw.mods.fml.client.SplashProgress$3";
    private static final String SPLASH_RUNNER_INTERNAL = "cpw/mods/fml/client/SplashProgress$3";
    private static final String MINECRAFT = "net.minecraft.client.Minecraft";
    private static final String SPLASH_TEXTURE_DESC = "()Lcpw/mods/fml/client/SplashProgress$Texture;";
    private static final String PROGRESS_BAR_DESC = "(Lcpw/mods/fml/common/ProgressManager$ProgressBar;)V";
    /**
     * Hook classes whose static methods the rewritten code calls. Their real signatures must match
     * the descriptors written below, or the patched calls fail with a linkage error.
     */
    private static final String HOOKS = "ru/gartazo/betterstart/core/BetterStartSplash";
    private static final String WINDOW_ICON = "ru/gartazo/betterstart/core/BetterStartWindowIcon";

    /**
     * Packed 0xRRGGBB values. They are used both as the return values of the rewritten accessors
     * and as the values stored into the SplashProgress color fields.
     */
    private static final int BACKGROUND_COLOR = 0x05080B;
    private static final int TEXT_COLOR = 0xF4ECDC;
    private static final int BAR_BORDER_COLOR = 0x28343A;
    private static final int BAR_COLOR = 0xD27A22;
    private static final int BAR_BACKGROUND_COLOR = 0x10161A;

    @Override
    public byte[] transform(String name, String transformedName, byte[] basicClass) {
        // A class with no bytes is passed through as null rather than parsed.
        if (basicClass == null)
            return null;

        // Checking both names covers the raw and the transformed name, and the first matching
        // target wins.
        if (SPLASH.equals(name) || SPLASH.equals(transformedName))
            return transformSplashStart(basicClass);

        if (SPLASH_RUNNER.equals(name) || SPLASH_RUNNER.equals(transformedName))
            return transformSplashRunner(basicClass);

        if (MINECRAFT.equals(name) || MINECRAFT.equals(transformedName))
            return transformMinecraftStartup(basicClass);

        return basicClass;
    }

    private byte[] transformSplashStart(byte[] basicClass) {
        ClassNode classNode = readClass(basicClass);
        boolean changed = false;

        // Every method goes through the accessor and writer checks; only start()V also gets the
        // hook call, the forced values and the texture paths.
        for (MethodNode method : classNode.methods) {
            changed |= forceSplashAccessors(method);
            changed |= redirectSplashPropertiesWriter(method);
            if ("start".equals(method.name) && "()V".equals(method.desc)) {
                // insert with no anchor puts the call at the very head of start(), so configure
                // runs before any of the original body.
                method.instructions.insert(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "configure", "()V", false));
                changed |= forceSplashValues(method);
                changed |= forceBundledForgeTextures(method);
                // The inserted configure call is a change by itself, so the class is always
                // rewritten once it has a start()V method.
                changed = true;
            }
        }

        return changed ? writeClass(classNode) : basicClass;
    }

    // Makes the synthetic color accessors of SplashProgress return fixed colors.
    private boolean forceSplashAccessors(MethodNode method) {
        // Only no-arg int methods are candidates, so same-named methods with other descriptors are
        // left alone. A matching method loses its whole body; for example, access$500 then simply
        // returns 0x05080B.
        if (!"()I".equals(method.desc))
            return false;
        if ("access$500".equals(method.name)) {
            replaceIntReturn(method, BACKGROUND_COLOR);
            return true;
        }
        if ("access$1000".equals(method.name)) {
            replaceIntReturn(method, TEXT_COLOR);
            return true;
        }
        if ("access$1100".equals(method.name)) {
            replaceIntReturn(method, BAR_BORDER_COLOR);
            return true;
        }
        if ("access$1200".equals(method.name)) {
            replaceIntReturn(method, BAR_BACKGROUND_COLOR);
            return true;
        }
        if ("access$1300".equals(method.name)) {
            replaceIntReturn(method, BAR_COLOR);
            return true;
        }
        return false;
    }

    private boolean forceSplashValues(MethodNode method) {
        // toArray takes a snapshot, so the loop never visits the instructions it inserts. Scanning
        // the live list would match the inserted enabled and barBackgroundColor stores again.
        AbstractInsnNode[] nodes = method.instructions.toArray();
        boolean changed = false;
        for (AbstractInsnNode node : nodes) {
            if (isFieldPut(node, "enabled", "Z")) {
                InsnList replacement = new InsnList();
                replacement.add(new InsnNode(Opcodes.ICONST_1));
                replacement.add(new FieldInsnNode(Opcodes.PUTSTATIC, SPLASH_INTERNAL, "enabled", "Z"));
                // The forced store lands right after the original one, so whatever value start
                // computed for enabled is overwritten with true (ICONST_1).
                method.instructions.insert(node, replacement);
                changed = true;
            } else if (isFieldPut(node, "barBackgroundColor", "I")) {
                // The barBackgroundColor store is the anchor. After it, all five color fields are
                // reassigned, overriding whatever start stored up to that point.
                method.instructions.insert(node, buildSplashColorAssignments());
                changed = true;
            }
        }
        return changed;
    }

    private byte[] transformSplashRunner(byte[] basicClass) {
        ClassNode classNode = readClass(basicClass);
        boolean changed = false;

        for (MethodNode method : classNode.methods) {
            // Only run()V gets the three block rewrites. drawBar matches by name with any
            // descriptor, and setColor needs exactly (I)V.
            if ("run".equals(method.name) && "()V".equals(method.desc)) {
                // Each of these takes a fresh snapshot of the list, so nodes removed by an earlier
                // rewrite are not seen by the later ones.
                changed |= replaceMojangLogo(method);
                changed |= replaceVanillaProgressBars(method);
                changed |= removeForgeLogo(method);
            } else if ("drawBar".equals(method.name)) {
                changed |= recolorSplashText(method);
            } else if ("setColor".equals(method.name) && "(I)V".equals(method.desc)) {
                replaceSetColor(method);
                changed = true;
            }
        }

        return changed ? writeClass(classNode) : basicClass;
    }

    private byte[] transformMinecraftStartup(byte[] basicClass) {
        ClassNode classNode = readClass(basicClass);
        boolean changed = false;

        for (MethodNode method : classNode.methods) {
            // Every method of Minecraft is scanned, and every matching call is redirected, not
            // just the first.
            final ListIterator<AbstractInsnNode> iterator = method.instructions.iterator();
            while (iterator.hasNext()) {
                AbstractInsnNode node = iterator.next();
                if (isDisplayMethod(node, "setIcon", "([Ljava/nio/ByteBuffer;)I")) {
                    MethodInsnNode call = (MethodInsnNode) node;
                    // Only the owner, name and interface flag change. The descriptor equals the
                    // matched one, so the arguments already on the stack and the return value
                    // still fit the new target.
                    call.owner = WINDOW_ICON;
                    call.name = "apply";
                    call.desc = "([Ljava/nio/ByteBuffer;)I";
                    call.itf = false;
                    changed = true;
                } else if (isDisplayMethod(node, "setTitle", "(Ljava/lang/String;)V")) {
                    MethodInsnNode call = (MethodInsnNode) node;
                    call.owner = HOOKS;
                    call.name = "setWindowTitle";
                    call.desc = "(Ljava/lang/String;)V";
                    call.itf = false;
                    changed = true;
                }
            }
        }

        return changed ? writeClass(classNode) : basicClass;
    }

    private boolean forceBundledForgeTextures(MethodNode method) {
        boolean changed = false;
        // For example, the logoTexture lookup becomes the constant textures/gui/title/mojang.png,
        // whatever getString would have returned.
        changed |= forceTextureProperty(method, "logoTexture", "textures/gui/title/mojang.png");
        changed |= forceTextureProperty(method, "forgeTexture", "fml:textures/gui/forge.gif");
        return changed;
    }

    // Replaces getString(key, default) with a constant value.
    private boolean forceTextureProperty(MethodNode method, String key, String value) {
        AbstractInsnNode[] nodes = method.instructions.toArray();
        // The bound leaves room for the default constant and the call after the key. nextReal
        // skips any labels or line numbers between them.
        for (int i = 0; i < nodes.length - 2; i++) {
            if (!(nodes[i] instanceof LdcInsnNode) || !key.equals(((LdcInsnNode) nodes[i]).cst))
                continue;

            AbstractInsnNode second = nextReal(nodes[i]);
            AbstractInsnNode third = second == null ? null : nextReal(second);
            // The key must be an LDC directly followed by a default LDC and the getString call, so
            // a key string used elsewhere in the method is skipped.
            if (!(second instanceof LdcInsnNode) || !isMethod(third, SPLASH_INTERNAL, "getString",
                    "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"))
                continue;

            // One constant takes the place of the three nodes, leaving a single String where
            // getString's result stood. Only the first match is replaced.
            method.instructions.insertBefore(nodes[i], new LdcInsnNode(value));
            method.instructions.remove(nodes[i]);
            method.instructions.remove(second);
            method.instructions.remove(third);
            return true;
        }

        return false;
    }

    // Replaces "new FileWriter(file)" with a call to the openNullWriter hook.
    private boolean redirectSplashPropertiesWriter(MethodNode method) {
        AbstractInsnNode[] nodes = method.instructions.toArray();
        boolean changed = false;

        // The pattern is NEW FileWriter, DUP, a load of the File local, then the FileWriter(File)
        // constructor. Every occurrence in the method is replaced.
        for (int i = 0; i < nodes.length - 3; i++) {
            if (!(nodes[i] instanceof TypeInsnNode) || nodes[i].getOpcode() != Opcodes.NEW
                    || !"java/io/FileWriter".equals(((TypeInsnNode) nodes[i]).desc))
                continue;

            AbstractInsnNode dup = nextReal(nodes[i]);
            AbstractInsnNode file = dup == null ? null : nextReal(dup);
            AbstractInsnNode init = file == null ? null : nextReal(file);
            if (dup == null || dup.getOpcode() != Opcodes.DUP || !(file instanceof VarInsnNode)
                    || !isMethod(init, "java/io/FileWriter", "<init>", "(Ljava/io/File;)V"))
                continue;

            // The slot comes from the matched load and is reloaded with ALOAD, which is the load a
            // File reference needs.
            int fileLocal = ((VarInsnNode) file).var;
            // ALOAD plus the static hook call leaves one Writer where NEW, DUP and the constructor
            // left the new FileWriter. The code after it consumes the hook's return instead.
            method.instructions.insertBefore(nodes[i], new VarInsnNode(Opcodes.ALOAD, fileLocal));
            method.instructions.insertBefore(nodes[i], new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS,
                    "openNullWriter", "(Ljava/io/File;)Ljava/io/Writer;", false));
            // Later loop indices may point at these removed nodes. They fail the NEW check and are
            // skipped before nextReal is called on them.
            method.instructions.remove(nodes[i]);
            method.instructions.remove(dup);
            method.instructions.remove(file);
            method.instructions.remove(init);
            changed = true;
        }

        return changed;
    }

    private boolean replaceMojangLogo(MethodNode method) {
        AbstractInsnNode[] nodes = method.instructions.toArray();
        for (int i = 0; i < nodes.length; i++) {
            if (!isMethod(nodes[i], SPLASH_INTERNAL, "access$100", SPLASH_TEXTURE_DESC))
                continue;

            // The block runs from a preceding ALOAD 0 through the first glDisable(I)V after the
            // logo texture access. For example, with ALOAD 0 at 10, access$500 at 12, ALOAD 0 at
            // 15 and the access at 20, index 15 has no access$500 up to 20, so the start is 10.
            int start = findLogoBlockStart(nodes, i);
            int end = findLogoBlockEnd(nodes, i);
            if (start < 0 || end < 0)
                return false;

            InsnList replacement = new InsnList();
            replacement.add(new MethodInsnNode(Opcodes.INVOKESTATIC, SPLASH_INTERNAL, "access$100",
                    SPLASH_TEXTURE_DESC, false));
            // Locals 5 and 6 of run are passed as the two int arguments of drawBackground, which
            // ties the patch to run's local slot layout.
            replacement.add(new VarInsnNode(Opcodes.ILOAD, 5));
            replacement.add(new VarInsnNode(Opcodes.ILOAD, 6));
            replacement.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "drawBackground",
                    "(Ljava/lang/Object;II)V", false));
            method.instructions.insertBefore(nodes[start], replacement);
            // The replacement is anchored before nodes[start] first, so it keeps its place. Then
            // every snapshot node from start to end, inclusive, is dropped.
            for (int index = start; index <= end; index++)
                method.instructions.remove(nodes[index]);
            return true;
        }
        return false;
    }

    private boolean removeForgeLogo(MethodNode method) {
        AbstractInsnNode[] nodes = method.instructions.toArray();
        for (int i = 0; i < nodes.length; i++) {
            if (!isMethod(nodes[i], SPLASH_INTERNAL, "access$200", SPLASH_TEXTURE_DESC))
                continue;

            // The bounds are found the same way as for the logo block, but this block is deleted
            // with nothing put in its place.
            int start = findForgeBlockStart(nodes, i);
            int end = findForgeBlockEnd(nodes, i);
            if (start < 0 || end < 0)
                return false;

            for (int index = start; index <= end; index++)
                method.instructions.remove(nodes[index]);
            return true;
        }
        return false;
    }

    private boolean replaceVanillaProgressBars(MethodNode method) {
        AbstractInsnNode[] nodes = method.instructions.toArray();
        for (int i = 0; i < nodes.length; i++) {
            if (!isMethod(nodes[i], SPLASH_RUNNER_INTERNAL, "drawBar", PROGRESS_BAR_DESC))
                continue;

            // The matched drawBar call widens to its surrounding matrix pair: the nearest
            // glPushMatrix before it and the first glPopMatrix after it.
            int start = findPreviousMethod(nodes, i, "org/lwjgl/opengl/GL11", "glPushMatrix", "()V");
            int end = findNextMethod(nodes, i, "org/lwjgl/opengl/GL11", "glPopMatrix", "()V");
            if (start < 0 || end < 0)
                return false;

            InsnList replacement = new InsnList();
            // The splash font renderer from access$300, plus locals 5 and 6, feed one drawProgress
            // call that takes the place of the whole push-to-pop block.
            replacement.add(new MethodInsnNode(Opcodes.INVOKESTATIC, SPLASH_INTERNAL, "access$300",
                    "()Lcpw/mods/fml/client/SplashProgress$SplashFontRenderer;", false));
            replacement.add(new VarInsnNode(Opcodes.ILOAD, 5));
            replacement.add(new VarInsnNode(Opcodes.ILOAD, 6));
            replacement.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS,
                    "drawProgress", "(Lnet/minecraft/client/gui/FontRenderer;II)V", false));
            method.instructions.insertBefore(nodes[start], replacement);
            for (int index = start; index <= end; index++)
                method.instructions.remove(nodes[index]);
            // Only the first drawBar call's block is replaced.
            return true;
        }
        return false;
    }

    private void replaceSetColor(MethodNode method) {
        // The old body is discarded. Slot 1 holds the int argument, as in an instance method with
        // this in slot 0, and is handed to setSplashColor.
        method.instructions.clear();
        method.instructions.add(new VarInsnNode(Opcodes.ILOAD, 1));
        method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "setSplashColor", "(I)V", false));
        method.instructions.add(new InsnNode(Opcodes.RETURN));
    }

    private static void replaceIntReturn(MethodNode method, int value) {
        // The body becomes LDC value; IRETURN. For example, value 0x05080B makes the method return
        // 0x05080B no matter what it did before.
        method.instructions.clear();
        method.instructions.add(new LdcInsnNode(value));
        method.instructions.add(new InsnNode(Opcodes.IRETURN));
    }

    /**
     * The five stores run in order: background, font, bar border, bar, bar background. Each is a
     * PUTSTATIC on SplashProgress.
     */
    private static InsnList buildSplashColorAssignments() {
        InsnList instructions = new InsnList();
        addColorAssignment(instructions, "backgroundColor", BACKGROUND_COLOR);
        addColorAssignment(instructions, "fontColor", TEXT_COLOR);
        addColorAssignment(instructions, "barBorderColor", BAR_BORDER_COLOR);
        addColorAssignment(instructions, "barColor", BAR_COLOR);
        addColorAssignment(instructions, "barBackgroundColor", BAR_BACKGROUND_COLOR);
        return instructions;
    }

    private static void addColorAssignment(InsnList instructions, String fieldName, int color) {
        instructions.add(new LdcInsnNode(color));
        instructions.add(new FieldInsnNode(Opcodes.PUTSTATIC, SPLASH_INTERNAL, fieldName, "I"));
    }

    private boolean recolorSplashText(MethodNode method) {
        boolean changed = false;
        final ListIterator<AbstractInsnNode> iterator = method.instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode node = iterator.next();
            if (node instanceof MethodInsnNode
                    && "drawString".equals(((MethodInsnNode) node).name)
                    && "(Ljava/lang/String;III)I".equals(((MethodInsnNode) node).desc)) {
                // The instruction just before the call pushes the last int argument, which is the
                // color. For example, drawString(s, x, y, 0) ends with ICONST_0, which becomes LDC
                // TEXT_COLOR. A computed color is not an int constant and is left as it is.
                AbstractInsnNode color = previousReal(node);
                if (replaceIntConstant(method, color, TEXT_COLOR))
                    changed = true;
            }
        }
        return changed;
    }

    private static int findLogoBlockStart(AbstractInsnNode[] nodes, int logoAccessIndex) {
        // The scan walks backwards from the access, including the access itself. It takes the
        // nearest ALOAD 0 that still has an access$500 call between it and the access, or returns
        // -1.
        for (int index = logoAccessIndex; index >= 0; index--) {
            if (nodes[index] instanceof VarInsnNode
                    && nodes[index].getOpcode() == Opcodes.ALOAD
                    && ((VarInsnNode) nodes[index]).var == 0
                    && hasMethodBetween(nodes, index, logoAccessIndex, "access$500")) {
                return index;
            }
        }
        return -1;
    }

    private static int findForgeBlockStart(AbstractInsnNode[] nodes, int forgeAccessIndex) {
        for (int index = forgeAccessIndex; index >= 0; index--) {
            if (nodes[index] instanceof VarInsnNode
                    && nodes[index].getOpcode() == Opcodes.ALOAD
                    && ((VarInsnNode) nodes[index]).var == 0
                    && hasMethodBetween(nodes, index, forgeAccessIndex, "access$500")) {
                return index;
            }
        }
        return -1;
    }

    private static int findForgeBlockEnd(AbstractInsnNode[] nodes, int forgeAccessIndex) {
        for (int index = forgeAccessIndex; index < nodes.length; index++) {
            // The first glDisable(I)V at or after the access ends the block.
            if (isMethod(nodes[index], "org/lwjgl/opengl/GL11", "glDisable", "(I)V"))
                return index;
        }
        return -1;
    }

    private static int findPreviousMethod(AbstractInsnNode[] nodes, int startIndex, String owner, String name, String desc) {
        // The search includes startIndex itself and returns -1 once it passes the start of the
        // array.
        for (int index = startIndex; index >= 0; index--) {
            if (isMethod(nodes[index], owner, name, desc))
                return index;
        }
        return -1;
    }

    private static int findNextMethod(AbstractInsnNode[] nodes, int startIndex, String owner, String name, String desc) {
        // The search includes startIndex itself and returns -1 once it passes the end of the
        // array.
        for (int index = startIndex; index < nodes.length; index++) {
            if (isMethod(nodes[index], owner, name, desc))
                return index;
        }
        return -1;
    }

    private static int findLogoBlockEnd(AbstractInsnNode[] nodes, int logoAccessIndex) {
        for (int index = logoAccessIndex; index < nodes.length; index++) {
            if (isMethod(nodes[index], "org/lwjgl/opengl/GL11", "glDisable", "(I)V"))
                return index;
        }
        return -1;
    }

    private static boolean hasMethodBetween(AbstractInsnNode[] nodes, int start, int end, String methodName) {
        // Both bounds are inclusive, and only the method name is compared, not the owner or
        // descriptor.
        for (int index = start; index <= end; index++) {
            if (nodes[index] instanceof MethodInsnNode && methodName.equals(((MethodInsnNode) nodes[index]).name))
                return true;
        }
        return false;
    }

    // Skips labels, line numbers and frames, which have negative opcodes.
    private static AbstractInsnNode previousReal(AbstractInsnNode node) {
        AbstractInsnNode current = node.getPrevious();
        while (current != null && current.getOpcode() < 0)
            current = current.getPrevious();
        return current;
    }

    private static AbstractInsnNode nextReal(AbstractInsnNode node) {
        // Returns null at the end of the list; callers check for null before following the chain.
        AbstractInsnNode current = node.getNext();
        while (current != null && current.getOpcode() < 0)
            current = current.getNext();
        return current;
    }

    private static boolean replaceIntConstant(MethodNode method, AbstractInsnNode node, int value) {
        if (node == null)
            return false;
        int opcode = node.getOpcode();
        // && binds tighter than ||, so the Integer check applies only to the LDC case. ICONST_M1
        // through ICONST_5 and int-operand nodes such as BIPUSH and SIPUSH are accepted.
        if (opcode >= Opcodes.ICONST_M1 && opcode <= Opcodes.ICONST_5
                || node instanceof IntInsnNode
                || node instanceof LdcInsnNode && ((LdcInsnNode) node).cst instanceof Integer) {
            // set swaps the node in place, so the new constant keeps its position as the call's
            // last argument.
            method.instructions.set(node, new LdcInsnNode(value));
            return true;
        }
        return false;
    }

    private static boolean isFieldPut(AbstractInsnNode node, String name, String desc) {
        // Only static stores into SplashProgress fields count, and both the field name and the
        // descriptor must match.
        if (!(node instanceof FieldInsnNode) || node.getOpcode() != Opcodes.PUTSTATIC)
            return false;
        FieldInsnNode field = (FieldInsnNode) node;
        return SPLASH_INTERNAL.equals(field.owner) && name.equals(field.name) && desc.equals(field.desc);
    }

    private static boolean isMethod(AbstractInsnNode node, String owner, String name, String desc) {
        if (!(node instanceof MethodInsnNode))
            return false;
        MethodInsnNode method = (MethodInsnNode) node;
        return owner.equals(method.owner) && name.equals(method.name) && desc.equals(method.desc);
    }

    private static boolean isDisplayMethod(AbstractInsnNode node, String name, String desc) {
        if (!(node instanceof MethodInsnNode))
            return false;
        MethodInsnNode method = (MethodInsnNode) node;
        // Calls on either Display owner are matched, so the redirect works with both the org.lwjgl
        // and org.lwjglx classes.
        return ("org/lwjgl/opengl/Display".equals(method.owner)
                || "org/lwjglx/opengl/Display".equals(method.owner))
                && name.equals(method.name)
                && desc.equals(method.desc);
    }

    private static ClassNode readClass(byte[] basicClass) {
        ClassNode classNode = new ClassNode();
        // Flags 0 keep debug info and frames, so line numbers and stack map frames carry into the
        // rewritten class.
        new ClassReader(basicClass).accept(classNode, 0);
        return classNode;
    }

    private static byte[] writeClass(ClassNode classNode) {
        // COMPUTE_MAXS recomputes max stack and max locals after the edits. Frames are not
        // recomputed, so the ones readClass read in are written back as they are.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        classNode.accept(writer);
        return writer.toByteArray();
    }
}
