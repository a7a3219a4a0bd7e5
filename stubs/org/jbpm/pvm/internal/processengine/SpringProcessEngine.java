/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.processengine.SpringProcessEngine (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.processengine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jbpm.api.ProcessEngine;
import org.jbpm.pvm.internal.env.EnvironmentFactory;
import org.jbpm.pvm.internal.env.EnvironmentImpl;

/**
 * The process engine as a Spring bean ("processEngine"): it holds the engine's services and parts
 * (task, execution, history and repository services, the repository cache ...) that the Spring
 * configuration gives it, hands them out by type, and opens environments.
 */
public class SpringProcessEngine implements ProcessEngine, EnvironmentFactory {

    private final List<Object> objects = new ArrayList<Object>();

    public SpringProcessEngine(Collection<?> objects) {
        this.objects.addAll(objects);
    }

    /** the first held object that is of this type, or null */
    public <T> T get(Class<T> type) {
        for (Object object : objects) {
            if (type.isInstance(object)) {
                return type.cast(object);
            }
        }
        return null;
    }

    @Override
    public EnvironmentImpl openEnvironment() {
        return new EnvironmentImpl();
    }
}
