/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.repository.DeploymentProperty (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see README).
 */
package org.jbpm.pvm.internal.repository;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * A property of a deployed object (JBPM4_DEPLOYPROP): for each process definition (object name:
 * the process name) its id "pdid", key "pdkey", version "pdversion" and language "langid". Mapped
 * for Hibernate because the project counts these rows with HQL (read only, so Hibernate needs no
 * proxies of it).
 */
@Entity
@Proxy(lazy = false)
@Table(name = "JBPM4_DEPLOYPROP")
public class DeploymentProperty {

    @Id
    @Column(name = "DBID_")
    private Long dbid;

    @Column(name = "DEPLOYMENT_")
    private Long deployment;

    @Column(name = "OBJNAME_")
    private String objectName;

    @Column(name = "KEY_")
    private String key;

    @Column(name = "STRINGVAL_")
    private String stringValue;

    @Column(name = "LONGVAL_")
    private Long longValue;
}
