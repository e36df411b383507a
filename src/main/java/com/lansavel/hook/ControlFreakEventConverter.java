package com.lansavel.hook;

import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.bitbucket.audit.AuditEventConverter;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.util.AuditUtils;

import javax.annotation.Nonnull;

/**
 * Turns a settings change into an audit record whose changed value is the settings diff JSON.
 */
public class ControlFreakEventConverter implements AuditEventConverter<ControlFreakSettings> {

	// Converts the event into an AuditEvent to be persisted
	@Override
	@Nonnull
	public AuditEvent convert(@Nonnull final ControlFreakSettings event,
	                          @Nonnull final AuditEvent.Builder builder) {
		Repository r = event.getRepository();
		Project p = event.getProject();

		// The action name: the fully-qualified settings class name
		final String key = "com.lansavel.hook.ControlFreakSettings";
		builder.action(key);

		// Affected object: the repository, else the project, else the global settings
		if (r != null) {
			builder.affectedObject(AuditUtils.auditResourceForRepository(r));
		} else if (p != null) {
			builder.affectedObject(AuditUtils.auditResourceForProject(p));
		} else {
			String name = "Control-Freak-GlobalSettings";
			AuditResource ar = AuditResource.builder(name, "MISC").build();
			builder.affectedObject(ar);
		}
		// The old value is null, so only the diff is recorded.
		final ChangedValue cv = new ChangedValue("ControlFreakAdminServlet", null, event.getDiffJson());
		builder.changedValue(cv);
		return builder.build();
	}
}
