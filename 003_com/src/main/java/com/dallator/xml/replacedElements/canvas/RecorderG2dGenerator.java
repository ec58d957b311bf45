package com.dallator.xml.replacedElements.canvas;

import com.dallator.util.DateTimeHelper;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class RecorderG2dGenerator {

    public static void main(String[] args) {

        System.out.println("package com.dallator.xml.replacedElements.canvas;\n\n"
                + "//@javax.annotation.Generated(date=\"" + DateTimeHelper.getIsoDateTimeFormat().format(new Date()) + "\", value=\"" + RecorderG2dGenerator.class.getName() + "\")\n"
                + "public class RecorderG2d extends java.awt.Graphics2D {\n    \n"
                + "    //Generated class, DO NOT MODIFY!\n    \n"
                + "    private static interface Record {\n"
                + "        public void play(java.awt.Graphics2D g);\n"
                + "    }\n    \n"
                + "    private final java.util.LinkedList<Record> recording = new java.util.LinkedList<Record>();\n    ");
        System.out.println("    private java.util.ArrayList<java.awt.geom.Area> clearClips = new java.util.ArrayList<java.awt.geom.Area>();\n    \n"
                + "    private java.util.ArrayList<java.awt.geom.AffineTransform> clearClipTrans = new java.util.ArrayList<java.awt.geom.AffineTransform>();\n    \n"
                + "    private int clearClipsPos = 0;\n    \n"
                + "    public void addClearClip(java.awt.geom.Area a) {\n"
                + "        clearClips.add(a);\n"
                + "        clearClipTrans.add(new java.awt.geom.AffineTransform(transform));\n"
                + "        recording.add(new ClearClip());\n"
                + "    }\n    \n"
                + "    private final class ClearClip implements Record {\n        "
                + "@Override\n"
                + "        public void play(java.awt.Graphics2D g) {\n"
                + "            clearClipsPos++;\n"
                + "        }\n"
                + "    }\n    \n"
                + "    public void clearFully() {\n        "
                + "recording.clear();\n"
                + "        clearClips.clear();\n"
                + "        clearClipTrans.clear();\n"
                + "        setTransform(transform);\n"
                + "        setClip(getClip());\n"
                + "    }\n    ");
        System.out.println("    private java.awt.geom.AffineTransform inititalTransform = null;\n    \n"
                + "    private java.awt.geom.Area inititalClip = null;\n    \n"
                + "    public final void playBack(java.awt.Graphics2D g) {\n"
                + "        clearClipsPos = 0;\n"
                + "        inititalTransform = g.getTransform() == null ? new java.awt.geom.AffineTransform() : new java.awt.geom.AffineTransform(g.getTransform());\n"
                + "        inititalClip = g.getClip() != null ? new java.awt.geom.Area(g.getClip()).createTransformedArea(inititalTransform) : null;\n"
                + "        for(Record r : recording) {\n"
                + "            r.play(g);\n"
                + "        }\n"
                + "    }\n    ");
        System.out.println("    private static final java.awt.RenderingHints getDefaultRenderingHints() {\n"
                + "        java.awt.RenderingHints renderingHints = null;\n"
                + "        try {\n"
                + "            java.awt.Graphics2D g = (java.awt.Graphics2D)new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_4BYTE_ABGR).getGraphics();\n"
                + "            renderingHints = (java.awt.RenderingHints)g.getRenderingHints().clone();\n"
                + "            g.dispose();\n"
                + "        } catch (Exception e) {\n"
                + "        }\n"
                + "        if(renderingHints == null) {\n"
                + "            renderingHints = new java.awt.RenderingHints(null);\n"
                + "        }\n"
                + "        return renderingHints;\n"
                + "    }\n    \n"
                + "    private static final java.awt.RenderingHints DEFAULT_RENDERING_HINTS = getDefaultRenderingHints(); \n    \n"
                + "    private final java.awt.geom.AffineTransform transform = new java.awt.geom.AffineTransform();\n    \n"
                + "    private java.awt.geom.Area clip = null;\n    \n"
                + "    private final java.awt.RenderingHints renderingHints = (java.awt.RenderingHints)DEFAULT_RENDERING_HINTS.clone();\n    ");
        System.out.println("    private static java.awt.image.BufferedImage cloneImage(java.awt.Image img) {\n"
                + "        java.awt.image.BufferedImage clone = new java.awt.image.BufferedImage(img.getWidth(null), img.getHeight(null), java.awt.image.BufferedImage.TYPE_4BYTE_ABGR);\n"
                + "        java.awt.Graphics g = clone.getGraphics();\n"
                + "        g.drawImage(img, 0, 0, null);\n"
                + "        g.dispose();\n"
                + "        return clone;\n"
                + "    }\n    ");

        Method[] methods = Graphics2D.class.getMethods();
        Arrays.sort(methods, new Comparator<Method>() {
            @Override
            public int compare(Method m1, Method m2) {
                if (m1 != null && m2 != null) {
                    int i = sortKey(m1.getName(), false).compareTo(sortKey(m2.getName(), false));
                    if (i != 0) {
                        return i;
                    }
                    i = sortKey(m2.getName(), true).compareTo(sortKey(m1.getName(), true));
                    if (i != 0) {
                        return i;
                    }
                    i = new java.lang.Integer(m1.getParameterTypes().length).compareTo(m2.getParameterTypes().length);
                    if (i != 0) {
                        return i;
                    }
                    return m2.toString().compareTo(m1.toString());
                }
                return -1;
            }

            private final String sortKey(String string, boolean addGetPrefix) {
                string = string.toLowerCase();
                int pos = 0;
                if (string.startsWith("set") || string.startsWith("get") || string.startsWith("has") || string.startsWith("add")) {
                    pos = 3;
                } else if (string.startsWith("is")) {
                    pos = 2;
                }
                return addGetPrefix ? string.substring(0, pos) : string.substring(pos);
            }
        });

        for (Method m : methods) {
            if (m.getDeclaringClass() != Object.class) {
                String params = formatParameters(m, "", ", ");
                if (params.length() > 1) {
                    params = params.substring(0, params.length() - 2);
                }
                System.out.println("    @Override");
                System.out.println("    public " + m.getReturnType().getName() + " " + m.getName() + "(" + params + ") {");
                String argsText = "";
                for (int i = 0; i < m.getParameterTypes().length; i++) {
                    argsText += "p" + i + ", ";
                }
                if (argsText.length() > 1) {
                    argsText = argsText.substring(0, argsText.length() - 2);
                }
                if(m.getName().equals("setClip") && m.getParameterTypes().length == 1) {
                    System.out.println("        if (" + argsText + " == null) {\n"
                            + "            recording.add(new SetClipVS(null));\n"
                            + "            clip = null;\n            return;\n        }");
                }

                String innerClasses = "";
                if (m.getReturnType() == void.class || m.getReturnType() == boolean.class) {
                    for (int i = 0; i < m.getParameterTypes().length; i++) {
                        if (AffineTransform.class.isAssignableFrom(m.getParameterTypes()[i])) {
                            System.out.println("        p" + i + " = new java.awt.geom.AffineTransform(p" + i + ");");
                        } else if (Image.class.isAssignableFrom(m.getParameterTypes()[i])) {
                            System.out.println("        p" + i + " = cloneImage(p" + i + ");");
                        } else if (Rectangle.class.isAssignableFrom(m.getParameterTypes()[i])) {
                            System.out.println("        p" + i + " = new java.awt.Rectangle(p" + i + ");");
                        } else if (Polygon.class.isAssignableFrom(m.getParameterTypes()[i])) {
                            System.out.println("        p" + i + " = new java.awt.Polygon(p" + i + ".xpoints, p" + i + ".ypoints, p" + i + ".npoints);");
                        } else if (Shape.class.isAssignableFrom(m.getParameterTypes()[i])) {
                            System.out.println("        p" + i + " = new java.awt.geom.Path2D.Double(p" + i + ");");
                        }
                    }
                    String mName = m.getName();
                    mName = Character.toUpperCase(mName.charAt(0)) + mName.substring(1);
                    String className = mName + Character.toUpperCase(m.getReturnType().getSimpleName().charAt(0));
                    for (Class c : m.getParameterTypes()) {
                        className += Character.toUpperCase(c.getSimpleName().charAt(0));
                    }
                    System.out.println("        recording.add(new " + className + "(" + argsText + "));");
                    
                    innerClasses += "    private " 
                            + ((m.getName().equals("setTransform") 
                            || m.getName().equals("setClip")) ? "" : "static ") 
                            + "final class " + className + " implements Record {\n";
                    innerClasses += formatParameters(m, "        private final ", ";\n");
                    innerClasses += "        public " + className + "(" + params + ") {\n";
                    for (int i = 0; i < m.getParameterTypes().length; i++) {
                        innerClasses += "            this.p" + i + " = p" + i + ";\n";
                    }
                    innerClasses += "        }\n";
                    innerClasses += "        @Override\n";
                    innerClasses += "        public final void play(java.awt.Graphics2D g) {\n";

                    if(m.getName().equals("setTransform")) {
                        
                        innerClasses += "            java.awt.geom.AffineTransform trans = new java.awt.geom.AffineTransform(inititalTransform);\n";
                        innerClasses += "            trans.concatenate(p0);\n";
                        innerClasses += "            g." + m.getName() + "(trans);\n";
                    } else if(m.getName().equals("setClip")) {
                        innerClasses += "            java.awt.Shape s = " + (m.getParameterTypes().length == 1 ? "p0" : "new java.awt.Rectangle(p0, p1, p2, p3)") + ";\n";
                        innerClasses += "            if(!clearClips.isEmpty() && s != null) {\n";
                        innerClasses += "                java.awt.geom.Area a = new java.awt.geom.Area(s);\n";
                        innerClasses += "                for(int clearClipsPos = RecorderG2d.this.clearClipsPos; clearClipsPos < clearClips.size(); clearClipsPos++) {\n";
                        innerClasses += "                    java.awt.Shape x = clearClips.get(clearClipsPos);\n";
                        innerClasses += "                    \n";
                        innerClasses += "                    //transform of clear\n";
                        innerClasses += "                    x = clearClipTrans.get(clearClipsPos).createTransformedShape(x);\n";
                        innerClasses += "                    \n";
                        innerClasses += "                    //initial transform of inner g2d\n";
                        innerClasses += "                    x = inititalTransform.createTransformedShape(x);\n";
                        innerClasses += "                    \n";
                        innerClasses += "                    //inverse if transform of inner g2d\n";
                        innerClasses += "                    try {\n";
                        innerClasses += "                        x = g.getTransform().createInverse().createTransformedShape(x);\n";
                        innerClasses += "                    } catch (Exception e) {\n";
                        innerClasses += "                    }\n";
                        innerClasses += "                    \n";
                        innerClasses += "                    a.subtract(new java.awt.geom.Area(x));\n";
                        innerClasses += "                }\n";
                        innerClasses += "                \n";
                        innerClasses += "                s = a;\n";
                        innerClasses += "            }\n";
                        innerClasses += "            g.setClip(s);\n";
                        innerClasses += "            if(inititalClip != null) {\n";
                        innerClasses += "                try {\n";
                        innerClasses += "                    java.awt.geom.Area ic = new java.awt.geom.Area(inititalClip);\n";
                        innerClasses += "                    ic.transform(g.getTransform().createInverse());\n";
                        innerClasses += "                    g.clip(ic);\n";
                        innerClasses += "                } catch (Exception e) {\n";
                        innerClasses += "                }\n";
                        innerClasses += "            }";
                    } else if(!m.getName().equals("dispose")) {
                        innerClasses += "            g." + m.getName() + "(" + argsText + ");\n";
                    }
                    innerClasses += "        }\n";
                    innerClasses += "    }\n";
                    innerClasses += "    ";
                }
                if (m.getReturnType() == void.class) {
                    if (m.getName().equals("addRenderingHints")) {
                        System.out.println("        renderingHints.putAll(" + argsText + ");");
                    } else if (m.getName().equals("setRenderingHint")) {
                        System.out.println("        renderingHints.put(" + argsText + ");");
                    } else if (m.getName().equals("setRenderingHints")) {
                        System.out.println("        if (" + argsText + " != renderingHints) {");
                        System.out.println("            renderingHints.clear();");
                        System.out.println("            renderingHints.putAll(" + argsText + ");");
                        System.out.println("        }");
                    } else if (m.getName().equals("setTransform")) {
                        System.out.println("        transform.setTransform(" + argsText + ");");
                    } else if (m.getName().equals("transform")) {
                        System.out.println("        transform.concatenate(" + argsText + ");");
                    } else if (m.getName().equals("translate")) {
                        System.out.println("        transform.translate(" + argsText + ");");
                    } else if (m.getName().equals("scale")) {
                        System.out.println("        transform.scale(" + argsText + ");");
                    } else if (m.getName().equals("shear")) {
                        System.out.println("        transform.shear(" + argsText + ");");
                    } else if (m.getName().equals("rotate")) {
                        System.out.println("        transform.rotate(" + argsText + ");");
                    } else if (m.getName().equals("clip") || m.getName().equals("clipRect")) {
                        System.out.println((m.getName().equals("clip") ?
                                "        java.awt.geom.Area c = new java.awt.geom.Area(p0);\n" :
                                "        java.awt.geom.Area c = new java.awt.geom.Area(new java.awt.geom.Rectangle2D.Double(p0, p1, p2, p3));\n") + "        c.transform(transform);\n"
                                + "        if(clip == null) {\n            clip = c;\n        } else {\n            clip.intersect(c);\n        }");
                    } else if(m.getName().equals("setClip")) {
                        if(m.getParameterTypes().length == 1) {
                            System.out.println("        java.awt.geom.Area a = new java.awt.geom.Area(p0);");
                        } else {
                            System.out.println("        java.awt.geom.Area a = new java.awt.geom.Area(new java.awt.geom.Rectangle2D.Double(p0, p1, p2, p3));");
                        }
                        System.out.println("        clip = a.createTransformedArea(transform);");
                    }
                } else if (m.getReturnType() == boolean.class) {
                    System.out.println("        return true;");
                } else {
                    if (m.getName().equals("getTransform")) {
                        System.out.println("        return new java.awt.geom.AffineTransform(transform);");
                    } else if (m.getName().equals("getClip")) {
                        System.out.println("        if(clip == null) {\n"
                                + "            return null;\n"
                                + "        }\n"
                                + "        java.awt.geom.Area c = new java.awt.geom.Area(clip);\n"
                                + "        try {\n"
                                + "            c = c.createTransformedArea(transform.createInverse());\n"
                                + "        } catch (Exception e) {\n"
                                + "        }\n"
                                + "        return c;");
                    } else if (m.getName().equals("getRenderingHint")) {
                        System.out.println("        return renderingHints.get(" + argsText + ");");
                    } else if (m.getName().equals("getRenderingHints")) {
                        System.out.println("        return renderingHints;");
                    } else if (m.getName().equals("toString")) {
                        System.out.println("        return getClass().getSimpleName() + \"[\" + recording.size() + \"]\";");
                    } else {
                        System.out.println("        return null;");
                    }
                }
                System.out.println("    }");
                System.out.println("    ");
                if (innerClasses.length() > 0) {
                    System.out.println(innerClasses);
                }
            }
        }
        System.out.print("}");
    }

    private static final String formatParameters(Method m, String prefix, String delimiter) {
        String result = "";
        Class[] params = m.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            
            String value = params[i].getName();
            if(params[i].isArray()) {
                value = params[i].getCanonicalName();
            }
            
            if (m.getGenericParameterTypes()[i] instanceof ParameterizedType) {
                int length = ((ParameterizedType) m.getGenericParameterTypes()[i]).getActualTypeArguments().length;
                value += "<?";
                for (int j = 1; j < length; j++) {
                    value += ", ?";
                }
                value += ">";
            }
            value = value.replace('$', '.');
            result += prefix + value + " p" + i + delimiter;
        }
        return result;
    }

}
