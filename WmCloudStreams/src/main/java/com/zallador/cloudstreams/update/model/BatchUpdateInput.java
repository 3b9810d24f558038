/*
 * Holds the input of a batch update: a package name, a namespace filter, and the old and new
 * connection aliases. The nested NSFilter compiles its include and exclude patterns once, in its
 * constructor. It takes them either as regexes or as globs first converted by Glob.toRegex, and
 * records a localized message for each pattern that fails to compile. filter keeps the names
 * matched by any include pattern, or all names when there are none, then drops those matched by
 * any exclude pattern. A filter with errors passes names through unfiltered, so hasErrors tells
 * whether the patterns were applied at all.
 */
package com.zallador.cloudstreams.update.model;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.util.expr.Glob;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class BatchUpdateInput implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum PatternStyle {
		GLOB, REGEX;

		@Override
		public String toString() {
			// Lowercase name, e.g. "regex"; the IData constructor uppercases it back, so getIData
			// output parses to the same style.
			return name().toLowerCase();
		}
	}

	public static final class NSFilter implements Serializable {

		private static final long serialVersionUID = 1L;

		private final PatternStyle patternStyle;
		private final String[] includes;
		private final String[] excludes;
		private final Set<Pattern> includePatterns = new LinkedHashSet<>();
		private final Set<Pattern> excludePatterns = new LinkedHashSet<>();
		private final List<String> errors = new ArrayList<>();

		public NSFilter(final PatternStyle patternStyle, final String[] includes, final String[] excludes) {

			if (patternStyle == null) {
				this.patternStyle = PatternStyle.GLOB;
			} else {
				this.patternStyle = patternStyle;
			}
			this.includes = ((includes != null) ? Arrays.copyOf(includes, includes.length) : null);
			this.excludes = ((excludes != null) ? Arrays.copyOf(excludes, excludes.length) : null);
			// Compilation must come after patternStyle is set, because process reads that field to
			// decide whether to convert globs.
			process(this.includes, this.includePatterns, this.errors, true);
			process(this.excludes, this.excludePatterns, this.errors, false);
		}

		public NSFilter(final IData data) {

			final IDataMap dataMap = new IDataMap(data);
			String patternStyleName = dataMap.getAsString("patternStyle");
			// Trimming and uppercasing let " Regex " select REGEX; a missing or unsupported name
			// falls back to GLOB.
			patternStyleName = patternStyleName == null ? patternStyleName : patternStyleName.trim().toUpperCase();
			if (StringUtil.isSupportedEnumType(PatternStyle.class, patternStyleName)) {
				this.patternStyle = PatternStyle.valueOf(patternStyleName);
			} else {
				this.patternStyle = PatternStyle.GLOB;
			}
			this.includes = dataMap.getAsStringArray("include");
			this.excludes = dataMap.getAsStringArray("exclude");
			process(this.includes, this.includePatterns, this.errors, true);
			process(this.excludes, this.excludePatterns, this.errors, false);
		}

		private void process(final String[] patternArray, final Set<Pattern> patterns, final List<String> errors, final boolean include) {

			if (patternArray != null && patternArray.length > 0) {

				for (int i = 0; i < patternArray.length; i++) {
					String s = patternArray[i];

					// Null and blank entries are skipped without error; the rest are trimmed
					// before conversion and compilation.
					if (StringUtil.isNullEmptyOrBlankString(s) == false) {

						s = s.trim();
						try {

							if (patternStyle == PatternStyle.GLOB) {
								s = Glob.toRegex(s);
							}
							patterns.add(Pattern.compile(s));

						} catch (final PatternSyntaxException pse) {

							// An invalid pattern is not rethrown: its message, in the caller's
							// current locale, is added to errors, and the remaining patterns are
							// still processed.
							final Locale locale = InvokeState.getCurrentLocale();
							String message = "";
							// getIndex is -1 when the position of the syntax error is unknown, and
							// those messages omit the index. The four message keys split include
							// from exclude, and with a position from without. For glob style the
							// message quotes the converted regex, since s was replaced before
							// compiling.
							int index = pse.getIndex();
							if (include) {
								if (index == -1) {
									message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
											.newMessage("0503.0309",
															new String[] {s, pse.getDescription()})
											.getMessage(locale);
								} else {
									message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
											.newMessage("0503.0310",
															new String[] {s, Integer.toString(index), pse.getDescription()})
											.getMessage(locale);
								}
							} else {
								if (index == -1) {
									message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
											.newMessage("0503.0311",
															new String[] {s, pse.getDescription()})
											.getMessage(locale);
								} else {
									message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
											.newMessage("0503.0312",
															new String[] {s, Integer.toString(index), pse.getDescription()})
											.getMessage(locale);
								}
							}

							errors.add(message);
						}
					}
				}
			}
		}

		public boolean hasErrors() {
			return errors.size() > 0;
		}

		public List<String> getErrors() {
			return Collections.unmodifiableList(errors);
		}

		public final PatternStyle getPatternStyle() {
			return patternStyle;
		}

		public final String[] getIncludes() {
			return includes != null ? Arrays.copyOf(includes, includes.length) : null;
		}

		public final String[] getExcludes() {
			return excludes != null ? Arrays.copyOf(excludes, excludes.length) : null;
		}

		public final IData getIData() {

			final IDataMap dataMap = new IDataMap();
			if (patternStyle != null) {
				dataMap.put("patternStyle", patternStyle.toString());
			}
			if (includes != null) {
				dataMap.put("include", includes);
			}
			if (excludes != null) {
				dataMap.put("exclude", excludes);
			}
			return dataMap.getIData();
		}

		public Set<String> filter(final Set<String> nsNames) {

			// With any compile error the argument set comes back unchanged, so a bad pattern never
			// narrows the result.
			if (hasErrors()) {
				return nsNames;
			}

			if (nsNames == null) {
				return null;

			} else {

				// Removes null from the caller's own set, which getMatched needs because
				// Pattern.matcher rejects null input.
				nsNames.remove(null);

				final Set<String> filtered = new HashSet<>();

				// Includes form a union: with regex includes "^a\.b" and "svc$", the names "a.b:x"
				// and "c:svc" both stay while "c:x" is dropped. With no includes, every name
				// starts in the result.
				if (includePatterns != null && includePatterns.isEmpty() == false) {
					for (Pattern pattern : includePatterns) {
						filtered.addAll(getMatched(nsNames, pattern));
					}
				} else {
					filtered.addAll(nsNames);
				}

				if (excludePatterns != null && excludePatterns.isEmpty() == false) {
					for (Pattern pattern : excludePatterns) {
						// Excludes run against the already included names, so an exclusion always
						// wins over an inclusion.
						filtered.removeAll(getMatched(filtered, pattern));
					}
				}

				return filtered;
			}
		}

		private Set<String> getMatched(final Set<String> nsNames, final Pattern pattern) {

			final Set<String> matched = new HashSet<>();
			if (nsNames.isEmpty() == false) {
				for (String nsName : nsNames) {
					Matcher matcher = pattern.matcher(nsName);
					// find matches anywhere in the name, so the unanchored regex "svc" keeps
					// "pkg:svcOne"; anchors are needed to match the whole name.
					if (matcher.find()) {
						matched.add(nsName);
					}
				}
			}
			return matched;
		}
	}

	private final String packageName;
	private final NSFilter nsFilter;
	private final String oldConnectionAlias;
	private final String newConnectionAlias;

	public BatchUpdateInput(final String packageName,
							final NSFilter nsFilter,
							final String oldConnectionAlias,
							final String newConnectionAlias) {

		this.packageName = packageName;
		this.nsFilter = nsFilter;
		this.oldConnectionAlias = oldConnectionAlias;
		this.newConnectionAlias = newConnectionAlias;
	}

	public BatchUpdateInput(final IData data) {

		final IDataMap dataMap = new IDataMap(data);
		this.packageName = dataMap.getAsString("packageName");
		// An NSFilter is always built, even when nsFilter is absent from the input.
		this.nsFilter = new NSFilter(dataMap.getAsIData("nsFilter"));
		this.oldConnectionAlias = dataMap.getAsString("oldConnectionAlias");
		this.newConnectionAlias = dataMap.getAsString("newConnectionAlias");
	}

	public final String getPackageName() {
		return packageName;
	}

	public final NSFilter getNSFilter() {
		return nsFilter;
	}

	public final String getOldConnectionAlias() {
		return oldConnectionAlias;
	}

	public final String getNewConnectionAlias() {
		return newConnectionAlias;
	}

	public final IData getIData() {

		final IDataMap dataMap = new IDataMap();
		dataMap.put("packageName", packageName);
		if (nsFilter != null) {
			dataMap.put("nsFilter", nsFilter.getIData());
		}
		dataMap.put("oldConnectionAlias", oldConnectionAlias);
		dataMap.put("newConnectionAlias", newConnectionAlias);

		return dataMap.getIData();
	}

}
