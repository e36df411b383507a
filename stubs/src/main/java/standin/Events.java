// Stand-in host: delivers events to the @EventListener methods of registered listeners and logs audit records.
package standin;

import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.bitbucket.audit.AuditEventConverter;
import com.atlassian.bitbucket.event.annotation.Auditable;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Events implements EventPublisher {

    private final File auditLog;
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    Events(File auditLog) {
        this.auditLog = auditLog;
    }

    public void register(Object listener) {
        listeners.add(listener);
    }

    /** An @Auditable event becomes one line of the audit log, through its converter. */
    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method m : listener.getClass().getMethods()) {
                if (m.isAnnotationPresent(EventListener.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        // A listener's exception leaves publish wrapped in an
                        // IllegalStateException and stops delivery to the remaining listeners and
                        // the audit log, unlike the library's publisher, which logs it and goes
                        // on.
                        m.invoke(listener, event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(e.getCause());
                    }
                }
            }
        }
        Auditable auditable = event.getClass().getAnnotation(Auditable.class);
        if (auditable != null) {
            try {
                AuditEventConverter converter = auditable.converter().getDeclaredConstructor().newInstance();
                AuditEvent record = converter.convert(event, new AuditEvent.Builder());
                Files.writeString(auditLog.toPath(), new Date() + " " + record + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
