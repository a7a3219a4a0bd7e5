/*
 * Part of the workflow engine that stands in for jBPM 4 (see README): own code, written from this
 * project's calls. The repository service (Spring bean "repositoryService").
 */
package org.jbpm.pvm.internal.svc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.jbpm.api.Deployment;
import org.jbpm.api.DeploymentQuery;
import org.jbpm.api.NewDeployment;
import org.jbpm.api.ProcessDefinition;
import org.jbpm.api.ProcessDefinitionQuery;
import org.jbpm.api.RepositoryService;
import org.jbpm.pvm.internal.engine.JbpmDb;
import org.jbpm.pvm.internal.engine.JpdlParser;
import org.jbpm.pvm.internal.model.ProcessDefinitionImpl;
import org.springframework.util.StreamUtils;

/**
 * Deploys jPDL process files (each deploy gives the process key its next version, id
 * "key-version"), finds deployments and definitions, and deletes a deployment with the process
 * instances of its definitions and their history.
 */
public class RepositoryServiceImpl implements RepositoryService {

    private final JbpmDb db;

    public RepositoryServiceImpl(JbpmDb db) {
        this.db = db;
    }

    @Override
    public NewDeployment createDeployment() {
        return new NewDeployment() {
            private String resourceName;
            private byte[] content;

            /** the file is looked for on the class path, then as a path in the file system */
            @Override
            public NewDeployment addResourceFromClasspath(String name) {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                try (InputStream in = loader == null ? null : loader.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name)) {
                    if (in != null) {
                        content = StreamUtils.copyToByteArray(in);
                    } else if (new File(name).isFile()) {
                        content = Files.readAllBytes(new File(name).toPath());
                    } else {
                        throw new IllegalArgumentException("找不到流程文件：" + name);
                    }
                } catch (IOException e) {
                    throw new IllegalArgumentException("读取流程文件出错：" + name, e);
                }
                resourceName = name;
                return this;
            }

            @Override
            public String deploy() {
                if (content == null) {
                    throw new IllegalStateException("没有要部署的流程文件");
                }
                // Only the resource added last is parsed, since each add replaces content; jBPM 4
                // deploys every added resource.
                ProcessDefinitionImpl definition = JpdlParser.parse(new ByteArrayInputStream(content));
                definition.setVersion(db.nextVersion(definition.getKey()));
                definition.setId(definition.getKey() + "-" + definition.getVersion());
                return db.insertDeployment(resourceName, content, definition);
            }
        };
    }

    @Override
    public DeploymentQuery createDeploymentQuery() {
        return new DeploymentQuery() {
            private String deploymentId;

            @Override
            public DeploymentQuery deploymentId(String id) {
                this.deploymentId = id;
                return this;
            }

            @Override
            public Deployment uniqueResult() {
                return db.findDeployment(deploymentId);
            }
        };
    }

    @Override
    public ProcessDefinitionQuery createProcessDefinitionQuery() {
        return new ProcessDefinitionQuery() {
            private String processDefinitionId;

            @Override
            public ProcessDefinitionQuery processDefinitionId(String id) {
                this.processDefinitionId = id;
                return this;
            }

            @Override
            public ProcessDefinition uniqueResult() {
                return db.findDefinition(processDefinitionId);
            }
        };
    }

    @Override
    public void deleteDeploymentCascade(String deploymentId) {
        for (String pdid : db.jdbc().queryForList("SELECT STRINGVAL_ FROM JBPM4_DEPLOYPROP WHERE DEPLOYMENT_=? AND KEY_='pdid'", String.class, deploymentId)) {
            for (Long instance : db.jdbc().queryForList("SELECT DBID_ FROM JBPM4_EXECUTION WHERE PROCDEFID_=? AND PARENT_ IS NULL", Long.class, pdid)) {
                db.deleteRuntime(instance);
            }
            for (String piid : db.jdbc().queryForList("SELECT ID_ FROM JBPM4_HIST_PROCINST WHERE PROCDEFID_=?", String.class, pdid)) {
                db.deleteHistory(piid);
            }
        }
        db.deleteDeployment(deploymentId);
    }
}
