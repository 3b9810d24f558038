/*
 * A journal-log destination carrying a level, INFO unless set. The nested Level enum maps each
 * level to a message key for localized display.
 */
package com.zallador.cloudstreams.streaming.api.config;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "journalLog")
public class JournalLogDestination extends Destination
{
    Level level = Level.INFO;

    public JournalLogDestination()
    {
        setType(DestinationType.JOURNAL_LOG);
    }

    /**
     * Like the no-arg constructor, this one sets the type to JOURNAL_LOG.
     */
    public JournalLogDestination(Level level)
    {
        this();
        // Runs after this(), so the given level replaces the INFO default.
        this.level = level;
    }

    public Level getLevel()
    {
        return level;
    }

    public void setLevel(Level level)
    {
        this.level = level;
    }

    @XmlEnum
    @XmlType(name = "LevelType", namespace = "http://com.zallador.cloudstreams.streaming")
    public enum Level implements ICloudStreamsLogger
    {
        /**
         * The declaration order WARN, INFO, DEBUG, ERROR is the order values() returns, and thus
         * the order of the allowed values offered for the log-level field.
         */
        WARN("0103.0028"), INFO("0103.0029"), DEBUG("0103.0030"), ERROR("0103.0031");

        String msgKey;

        Level(String msgKey) { this.msgKey = msgKey; }

        @Override
        public String toString() {
            return STREAMING_LOG_RES.newMessage(msgKey).getMessage();
        }

        public static Level get(String val) {
            Level level = null;
            try {
                // Unknown names give null.
                level = Level.valueOf(val);
            }
            catch (IllegalArgumentException e) { }
            return level;
        }
    }
}
