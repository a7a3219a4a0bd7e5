/*
 * Part of the workflow engine that stands in for jBPM 4 (see README): own code, written from this
 * project's calls. It reads the jPDL process files that the project's process designer saves.
 */
package org.jbpm.pvm.internal.engine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jbpm.pvm.internal.model.ActivityImpl;
import org.jbpm.pvm.internal.model.ProcessDefinitionImpl;
import org.jbpm.pvm.internal.model.TransitionImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a jPDL process file: {@code <process name key>} with the activities start, task (assignee,
 * candidate-users, candidate-groups, swimlane), decision (expr, {@code <handler class>}, or
 * transitions with {@code <condition expr>}), fork, join (multiplicity), end / end-cancel /
 * end-error (state), the swimlanes, and {@code <transition name to>} between them. The key is the
 * process name when the file gives none. Other elements, and transitions to unknown activities,
 * are refused.
 */
public final class JpdlParser {

    private JpdlParser() {
    }

    private static String attribute(Element element, String name) {
        String value = element.getAttribute(name);
        return value == null || value.length() == 0 ? null : value;
    }

    private static String tag(Node node) {
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static List<Element> children(Element element, String tagName) {
        List<Element> list = new ArrayList<Element>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && (tagName == null || tagName.equals(tag(child)))) {
                list.add((Element) child);
            }
        }
        return list;
    }

    /** the process definition in the file (without id, version and deployment) */
    public static ProcessDefinitionImpl parse(InputStream in) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("流程文件不是合法的jPDL：" + e.getMessage(), e);
        }
        if (!"process".equals(tag(root)) || attribute(root, "name") == null) {
            throw new IllegalArgumentException("流程文件缺少<process name=...>");
        }
        ProcessDefinitionImpl definition = new ProcessDefinitionImpl();
        definition.setName(attribute(root, "name"));
        // When the file gives no key, the key here is the name exactly as written, whereas jBPM 4
        // derives it from the name by replacing each character that is not a letter or digit with
        // an underscore.
        definition.setKey(attribute(root, "key") != null ? attribute(root, "key") : definition.getName());
        List<Element> activityElements = new ArrayList<Element>();
        for (Element element : children(root, null)) {
            String type = tag(element);
            if ("swimlane".equals(type)) {
                ActivityImpl swimlane = new ActivityImpl();
                swimlane.setName(attribute(element, "name"));
                swimlane.setType(type);
                readAssignment(swimlane, element);
                definition.getSwimlanes().put(swimlane.getName(), swimlane);
                continue;
            }
            // Process-level <on> event listeners are skipped and never run here, whereas jBPM 4
            // calls them when their events fire.
            if ("description".equals(type) || "on".equals(type)) {
                continue;
            }
            // jBPM 4 also accepts state, java, script, sub-process, custom and other activity
            // types, but this parser throws on them.
            if (!type.matches("start|task|decision|fork|join|end|end-cancel|end-error")) {
                throw new IllegalArgumentException("流程引擎不支持<" + type + ">节点");
            }
            ActivityImpl activity = new ActivityImpl();
            activity.setName(attribute(element, "name"));
            activity.setType(type.startsWith("end") ? "end" : type);
            if (activity.getName() == null || definition.findActivity(activity.getName()) != null) {
                throw new IllegalArgumentException("<" + type + ">节点缺少名称或名称重复：" + activity.getName());
            }
            if ("task".equals(type)) {
                // Only the assignee and candidate attributes are read, so a task's
                // <assignment-handler> child, which jBPM 4 calls to assign the task, is ignored
                // here.
                readAssignment(activity, element);
                activity.setSwimlane(attribute(element, "swimlane"));
            } else if ("decision".equals(type)) {
                activity.setExpression(attribute(element, "expr"));
                for (Element handler : children(element, "handler")) {
                    activity.setHandlerClass(attribute(handler, "class"));
                }
            } else if ("join".equals(type)) {
                activity.setMultiplicity(attribute(element, "multiplicity"));
            } else if (type.startsWith("end")) {
                String state = attribute(element, "state");
                activity.setEndState(state != null ? state : "end-cancel".equals(type) ? "cancel" : "end-error".equals(type) ? "error" : "ended");
            } else if ("start".equals(type)) {
                if (definition.getInitial() != null) {
                    throw new IllegalArgumentException("流程只能有一个<start>节点");
                }
                definition.setInitial(activity);
            }
            definition.addActivity(activity);
            activityElements.add(element);
        }
        if (definition.getInitial() == null) {
            throw new IllegalArgumentException("流程缺少<start>节点");
        }
        for (Element element : activityElements) {
            ActivityImpl activity = definition.findActivity(attribute(element, "name"));
            for (Element transitionElement : children(element, "transition")) {
                TransitionImpl transition = activity.createOutgoingTransition();
                transition.setName(attribute(transitionElement, "name"));
                transition.setDestination(definition.findActivity(attribute(transitionElement, "to")));
                if (transition.getDestination() == null) {
                    throw new IllegalArgumentException("节点【" + activity.getName() + "】的出口指向不存在的节点：" + attribute(transitionElement, "to"));
                }
                for (Element condition : children(transitionElement, "condition")) {
                    transition.setCondition(attribute(condition, "expr"));
                }
                activity.addOutgoingTransition(transition);
            }
        }
        if (definition.getInitial().getOutgoingTransitions().isEmpty()) {
            throw new IllegalArgumentException("<start>节点没有出口");
        }
        return definition;
    }

    private static void readAssignment(ActivityImpl activity, Element element) {
        activity.setAssignee(attribute(element, "assignee"));
        activity.setCandidateUsers(attribute(element, "candidate-users"));
        activity.setCandidateGroups(attribute(element, "candidate-groups"));
    }
}
