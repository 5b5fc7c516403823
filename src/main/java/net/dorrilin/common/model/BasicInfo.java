package net.dorrilin.common.model;

/**
 * A named thing that belongs to an organization.
 */
public interface BasicInfo {

    String getName();

    Organization getOrganization();
}
