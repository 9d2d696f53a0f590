/*
 * STAND-IN for libChangeDataCaptureForShare_64, the client library of a DB2 z/OS change-data
 * capture agent that com.melrotra.db2z loads through DB2ZConnectorModuleJNI. This is NOT the real
 * library: it talks to no agent and no mainframe. It implements only the natives that the classes
 * in com.melrotra.db2z.impl reach, and serves them from a local text file of change events.
 *
 * Where the file is: the property _CHANGE_FILE, taken from the properties of the call (connection,
 * discovery) or else from the connector's properties (new DB2ZConnector(Properties),
 * setProperties). Discovery also reads _AGENT (getAgentInfo, getPublisherList) and _PUBLISHER
 * (getPublisherSourceList); without them it answers for the first agent / all publishers.
 *
 * The change file: one entry a line, fields separated by '|', blanks around fields ignored, blank
 * lines and lines starting with '#' skipped, keywords in any case. A field cannot hold '|'.
 *   agent|NAME|DATASOURCE|HOST|PORT|DESCRIPTION     a capture agent and the DB2 subsystem it reads
 *   publisher|NAME|AGENT|TABLE|TABLE...             a publisher of an agent and the tables it publishes
 *   table|SCHEMA.NAME|COLUMN TYPE [NOT NULL]|...    a captured table and its columns
 *   begin|TIMESTAMP|AUTHID                          opens a unit of work (optional)
 *   insert|TABLE|VALUE|...                          after image, one value per column
 *   delete|TABLE|VALUE|...                          before image
 *   update|TABLE|BEFORE VALUES...|AFTER VALUES...   before image, then after image (2 x columns)
 *   commit                                          ends the unit of work
 * Types: SMALLINT, INTEGER, BIGINT (big-endian 2/4/8 bytes), REAL, DOUBLE (IEEE big-endian 4/8),
 * DECIMAL(p,s) (packed decimal, sign C/D), CHAR(n) (blank-padded), VARCHAR(n) (text: the file's
 * UTF-8 served as CCSID 819, ISO-8859-1, '?' for what it cannot hold), DATE, TIME, TIMESTAMP
 * (the digits in BCD: yyyymmdd, hhmmss, yyyymmddhhmmssnnnnnn), BINARY(n), VARBINARY(n) (hex).
 * The value \N is null. A record's data is its fields' bytes one after another.
 *
 * What it serves: a channel is opened on one table and starts at the top of the file; the field
 * names given to initializeIO choose and order the fields of its records (none: all). Each
 * receiveMessages returns the next unit of work's messages for that table: one record message per
 * change (an update carries the before image first and the after image second; action indicators
 * I, D, UB, UA) and then the commit; an empty batch at the end of the file. The LSN of a message is
 * the line number of its change, the commit LSN that of the commit line, the unit of work that of
 * its begin line (or first change), all in hex. Messages, records and fields own their bytes, so a
 * message stays valid after its connection or channel is gone. Status 0 is success, -1 failure;
 * message severities 0 info, 1 warning, 2 error. Object lifetimes follow the SWIG proxies: every
 * new/returned object is deleted by Java, list get() lends, received messages pass to Java.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define J(ret, name, ...) JNIEXPORT ret JNICALL \
	Java_com_melrotra_db2z_jni_DB2ZConnectorModuleJNI_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
#define P(type, x) ((type *)(intptr_t)(x))
#define OBJ jlong self, jobject self_
#define ARG(n) jlong n, jobject n##_

/* ---- small containers ---- */
typedef struct { int n, cap; void **v; } vec; /* string lists, properties (key, value, ...), lists */
static void push(vec *l, void *x) {
	if (l->n == l->cap) { l->cap = l->cap ? 2 * l->cap : 8; l->v = realloc(l->v, l->cap * sizeof(void *)); }
	l->v[l->n++] = x;
}
static void clear(vec *l, void (*f)(void *)) {
	for (int i = 0; f && i < l->n; i++) f(l->v[i]);
	free(l->v); l->v = NULL; l->n = l->cap = 0;
}
static char *dup(const char *s) { return strdup(s ? s : ""); }
static const char *getp(vec *p, const char *key) {
	for (int i = 0; p && i + 1 < p->n; i += 2) if (!strcasecmp(p->v[i], key)) return p->v[i + 1];
	return NULL;
}
static void setp(vec *p, const char *key, const char *value) {
	for (int i = 0; i + 1 < p->n; i += 2)
		if (!strcmp(p->v[i], key)) { free(p->v[i + 1]); p->v[i + 1] = dup(value); return; }
	push(p, dup(key)); push(p, dup(value));
}
static void copyp(vec *to, vec *from) {
	clear(to, free);
	for (int i = 0; from && i + 1 < from->n; i += 2) setp(to, from->v[i], from->v[i + 1]);
}

typedef struct { int severity; char *text; } cmsg;
enum { INFO, WARNING, ERROR };
static void freemsg(void *m) { free(((cmsg *)m)->text); free(m); }
static int say(vec *msgs, int severity, const char *fmt, ...) {
	cmsg *m = calloc(1, sizeof *m);
	va_list ap; va_start(ap, fmt);
	if (vasprintf(&m->text, fmt, ap) < 0) m->text = dup("out of memory");
	va_end(ap);
	m->severity = severity;
	if (msgs) push(msgs, m); else freemsg(m);
	return severity == ERROR ? -1 : 0;
}

static char *jstr(JNIEnv *env, jstring s) {
	if (!s) return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = dup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}
static jstring mkstr(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }
static jbyteArray mkbytes(JNIEnv *env, const unsigned char *b, int n) {
	jbyteArray a = (*env)->NewByteArray(env, n);
	if (a && n) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)b);
	return a;
}
static void *at(JNIEnv *env, vec *l, jint i) {
	if (i >= 0 && i < l->n) return l->v[i];
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IndexOutOfBoundsException"), "list index out of range");
	return NULL;
}

/* ---- the change file ---- */
enum { K_INT, K_FLOAT, K_PACKED, K_TEXT, K_DATE, K_TIME, K_TS, K_BINARY };
/* dmx_connector_DataType and dmx_connector_Encoding values (ordinals of the Java enums) */
enum { T_INT = 0, T_FLOAT = 2, T_DOUBLE = 3, T_TEXT = 4, T_DATETIME = 5, T_PACKED = 7, T_BINARY = 8, T_INT64 = 10 };
enum { ENC_ASCII = 0 };

typedef struct { char *name, *type; int kind, size, prec, scale, nullable, var; } column;
typedef struct { char *name; int ncols; column *cols; } table;
typedef struct { unsigned char *data; int len, isnull, kind, ccsid; char *text; } field;
typedef struct {
	char op; int table, line; unsigned long long uow, commit; const char *ts, *auth; field *vals;
} event;
typedef struct { int refs; char *path; vec agents, publishers, tables, events, strings; } model;

static void freefield(field *f) { free(f->data); free(f->text); }
static void freestrs(void *l) { clear(l, free); free(l); }
static void unref(model *m) {
	if (!m || __atomic_sub_fetch(&m->refs, 1, __ATOMIC_SEQ_CST) > 0) return;
	for (int i = 0; i < m->events.n; i++) {
		event *e = m->events.v[i];
		int n = e->op == 'C' ? 0 : ((table *)m->tables.v[e->table])->ncols * (e->op == 'U' ? 2 : 1);
		for (int k = 0; k < n; k++) freefield(&e->vals[k]);
		free(e->vals); free(e);
	}
	for (int i = 0; i < m->tables.n; i++) {
		table *t = m->tables.v[i];
		for (int k = 0; k < t->ncols; k++) { free(t->cols[k].name); free(t->cols[k].type); }
		free(t->cols); free(t->name); free(t);
	}
	clear(&m->agents, freestrs); clear(&m->publishers, freestrs); clear(&m->events, NULL);
	clear(&m->strings, free); free(m->path); free(m);
}
static int findtable(model *m, const char *name) {
	for (int i = 0; i < m->tables.n; i++) if (!strcasecmp(((table *)m->tables.v[i])->name, name)) return i;
	return -1;
}

static char *trim(char *s) {
	while (isspace((unsigned char)*s)) s++;
	char *e = s + strlen(s);
	while (e > s && isspace((unsigned char)e[-1])) *--e = 0;
	return s;
}

/* "NAME TYPE[(n[,s])] [NOT NULL]" */
static int parsecolumn(char *spec, column *c, char *err) {
	char name[128], type[32], rest[64] = ""; int a = 0, b = 0, n = 0;
	if (sscanf(spec, "%127s %31[A-Za-z]%n", name, type, &n) < 2) return snprintf(err, 512, "column '%s' needs a name and a type", spec), -1;
	char *p = spec + n;
	while (*p == ' ') p++;
	int args = *p == '(' ? sscanf(p, "(%d , %d)", &a, &b) : 0;
	if (*p == '(') p = strchr(p, ')') ? strchr(p, ')') + 1 : p + strlen(p);
	snprintf(rest, sizeof rest, "%s", trim(p));
	c->nullable = !strcasecmp(rest, "NOT NULL") ? 0 : 1;
	if (*rest && c->nullable) return snprintf(err, 512, "column %s: '%s' is not NOT NULL", name, rest), -1;
	for (char *t = type; *t; t++) *t = toupper((unsigned char)*t);
	static const struct { const char *name; int kind, size, args, var; } types[] = {
		{"SMALLINT", K_INT, 2, 0}, {"INTEGER", K_INT, 4, 0}, {"INT", K_INT, 4, 0}, {"BIGINT", K_INT, 8, 0},
		{"REAL", K_FLOAT, 4, 0}, {"DOUBLE", K_FLOAT, 8, 0}, {"FLOAT", K_FLOAT, 8, 0},
		{"DECIMAL", K_PACKED, 0, 2}, {"DEC", K_PACKED, 0, 2}, {"NUMERIC", K_PACKED, 0, 2},
		{"CHAR", K_TEXT, 0, 1}, {"VARCHAR", K_TEXT, 0, 1, 1}, {"DATE", K_DATE, 4, 0},
		{"TIME", K_TIME, 3, 0}, {"TIMESTAMP", K_TS, 10, 0}, {"BINARY", K_BINARY, 0, 1},
		{"VARBINARY", K_BINARY, 0, 1, 1}};
	for (size_t i = 0; i < sizeof types / sizeof *types; i++) {
		if (strcmp(types[i].name, type)) continue;
		if (types[i].args && args < 1) return snprintf(err, 512, "column %s: %s needs a length", name, type), -1;
		c->kind = types[i].kind; c->var = types[i].var; c->size = types[i].size;
		if (c->kind == K_PACKED) {
			c->prec = a; c->scale = args > 1 ? b : 0; c->size = a / 2 + 1;
			if (a < 1 || a > 31 || c->scale < 0 || c->scale > a) return snprintf(err, 512, "column %s: bad DECIMAL(%d,%d)", name, a, b), -1;
		} else if (types[i].args) c->size = a;
		if (c->size < 1) return snprintf(err, 512, "column %s: bad length", name), -1;
		char full[64];
		if (c->kind == K_PACKED) snprintf(full, sizeof full, "%s(%d,%d)", type, c->prec, c->scale);
		else if (types[i].args) snprintf(full, sizeof full, "%s(%d)", type, c->size);
		else snprintf(full, sizeof full, "%s", type);
		c->name = dup(name); c->type = dup(full);
		return 0;
	}
	return snprintf(err, 512, "column %s: unknown type %s", name, type), -1;
}

static void bigendian(unsigned char *d, uint64_t x, int n) {
	for (int i = 0; i < n; i++) d[i] = (unsigned char)(x >> (8 * (n - 1 - i)));
}
/* packed decimal text: digits with the point before the last scale digits */
static char *packedtext(const unsigned char *d, int len, int scale) {
	char digits[64], *out = malloc(72), *o = out;
	int n = 0;
	for (int i = 0; i < 2 * len - 1; i++) digits[n++] = '0' + ((d[i / 2] >> (i % 2 ? 0 : 4)) & 15);
	int sign = d[len - 1] & 15, first = 0;
	while (first < n - scale - 1 && digits[first] == '0') first++;
	if (sign == 0xD || sign == 0xB) *o++ = '-';
	for (int i = first; i < n; i++) { if (i == n - scale) *o++ = '.'; *o++ = digits[i]; }
	*o = 0;
	return out;
}

static int mkfield(column *c, const char *v, field *f, char *err) {
	memset(f, 0, sizeof *f);
	f->kind = c->kind; f->ccsid = c->kind == K_TEXT ? 819 : 0;
	if (!strcmp(v, "\\N")) {
		f->isnull = 1;
		return c->nullable ? 0 : (snprintf(err, 512, "null in NOT NULL column %s", c->name), -1);
	}
	f->text = dup(v);
	unsigned char *d = f->data = calloc(1, strlen(v) + c->size + 2);
	char *end;
	errno = 0;
	switch (c->kind) {
	case K_INT: {
		long long x = strtoll(v, &end, 10);
		long long lim = c->size == 8 ? INT64_MAX : (1LL << (8 * c->size - 1)) - 1;
		if (!*v || *end || errno || x > lim || x < -lim - 1) break;
		bigendian(d, (uint64_t)x, f->len = c->size);
		return 0;
	}
	case K_FLOAT: {
		double x = strtod(v, &end);
		if (!*v || *end) break;
		float y = (float)x; uint32_t u32; uint64_t u64;
		if (c->size == 4) { memcpy(&u32, &y, 4); bigendian(d, u32, 4); }
		else { memcpy(&u64, &x, 8); bigendian(d, u64, 8); }
		f->len = c->size;
		return 0;
	}
	case K_PACKED: {
		const char *p = v;
		int neg = *p == '-', ni = 0, nf = 0;
		char digits[80];
		if (*p == '-' || *p == '+') p++;
		for (; isdigit((unsigned char)*p) && ni < 40; p++) digits[ni++] = *p;
		if (*p == '.') for (p++; isdigit((unsigned char)*p) && nf < 40; p++) digits[ni + nf++] = *p;
		if (*p || ni + nf == 0 || nf > c->scale) break;
		while (nf < c->scale) digits[ni + nf++] = '0';
		int n = ni + nf, skip = 0;
		while (n - skip > c->prec && digits[skip] == '0') skip++;
		if (n - skip > c->prec) break;
		f->len = c->size;
		int nibbles = 2 * f->len - 1, start = nibbles - (n - skip);
		for (int i = 0; i < n - skip; i++) d[(start + i) / 2] |= (digits[skip + i] - '0') << ((start + i) % 2 ? 0 : 4);
		d[f->len - 1] |= neg ? 0xD : 0xC;
		free(f->text); f->text = packedtext(d, f->len, c->scale);
		return 0;
	}
	case K_TEXT: { /* UTF-8 to ISO-8859-1 */
		const unsigned char *s = (const unsigned char *)v;
		int n = 0;
		while (*s) {
			unsigned cp = *s++;
			if (cp >= 0xC0 && cp < 0xE0 && (*s & 0xC0) == 0x80) cp = ((cp & 0x1F) << 6) | (*s++ & 0x3F);
			else if (cp >= 0x80) { cp = '?'; while ((*s & 0xC0) == 0x80) s++; }
			if (cp > 0xFF) cp = '?';
			if (n == c->size) { n = -1; break; }
			d[n++] = (unsigned char)cp;
		}
		if (n < 0) break;
		while (!c->var && n < c->size) d[n++] = ' ';
		f->len = n;
		return 0;
	}
	case K_DATE: case K_TIME: case K_TS: { /* digits in BCD */
		int n = 0, want = 2 * c->size;
		for (const char *p = v; *p; p++) if (isdigit((unsigned char)*p)) { if (n == want) { n = -1; break; } d[n / 2] |= (*p - '0') << (n % 2 ? 0 : 4); n++; }
		if (n < (c->kind == K_TS ? 14 : want)) break;
		f->len = c->size;
		return 0;
	}
	case K_BINARY: {
		int n = strlen(v);
		if (n % 2 || n / 2 > c->size) break;
		for (int i = 0; i < n / 2; i++) { unsigned x; if (sscanf(v + 2 * i, "%2x", &x) != 1 || !isxdigit((unsigned char)v[2 * i + 1])) return snprintf(err, 512, "column %s: '%s' is not hex", c->name, v), -1; d[i] = x; }
		f->len = c->var ? n / 2 : c->size;
		return 0;
	}
	}
	return snprintf(err, 512, "column %s %s: bad value '%s'", c->name, c->type, v), -1;
}

static model *load(const char *path, vec *msgs) {
	if (!path || !*path) return say(msgs, ERROR, "no change file: set the property _CHANGE_FILE"), NULL;
	FILE *in = fopen(path, "r");
	if (!in) return say(msgs, ERROR, "cannot open change file %s: %s", path, strerror(errno)), NULL;
	model *m = calloc(1, sizeof *m);
	m->refs = 1; m->path = dup(path);
	char *line = NULL, err[512] = "";
	size_t cap = 0;
	int lineno = 0, ok = 1;
	unsigned long long uow = 0;
	const char *ts = "", *auth = "";
	while (ok && getline(&line, &cap, in) >= 0) {
		lineno++;
		char *s = trim(line);
		if (!*s || *s == '#') continue;
		vec f = {0};
		for (char *tok = s, *bar; tok; tok = bar ? bar + 1 : NULL) {
			if ((bar = strchr(tok, '|'))) *bar = 0;
			push(&f, trim(tok));
		}
		char *kw = f.v[0];
		if (!strcasecmp(kw, "agent") || !strcasecmp(kw, "publisher")) {
			vec *l = calloc(1, sizeof *l);
			for (int i = 1; i < f.n; i++) push(l, dup(f.v[i]));
			int agent = !strcasecmp(kw, "agent");
			if (l->n < 2) { snprintf(err, 512, "%s needs a name and %s", kw, agent ? "a data source" : "an agent"); ok = 0; }
			push(agent ? &m->agents : &m->publishers, l);
		} else if (!strcasecmp(kw, "table")) {
			table *t = calloc(1, sizeof *t);
			t->name = dup(f.n > 1 ? f.v[1] : "");
			t->cols = calloc(f.n, sizeof(column));
			if (f.n < 3) { snprintf(err, 512, "table needs a name and columns"); ok = 0; }
			for (int i = 2; ok && i < f.n; i++) ok = parsecolumn(f.v[i], &t->cols[t->ncols], err) == 0 && ++t->ncols;
			push(&m->tables, t);
		} else if (!strcasecmp(kw, "begin")) {
			uow = lineno;
			push(&m->strings, dup(f.n > 1 ? f.v[1] : "")); ts = m->strings.v[m->strings.n - 1];
			push(&m->strings, dup(f.n > 2 ? f.v[2] : "")); auth = m->strings.v[m->strings.n - 1];
		} else if (!strcasecmp(kw, "commit")) {
			event *e = calloc(1, sizeof *e);
			e->op = 'C'; e->line = lineno; e->uow = uow; e->commit = lineno; e->ts = ts; e->auth = auth;
			for (int i = m->events.n - 1; i >= 0 && !((event *)m->events.v[i])->commit; i--) ((event *)m->events.v[i])->commit = lineno;
			push(&m->events, e);
			uow = 0; ts = auth = "";
		} else if (!strcasecmp(kw, "insert") || !strcasecmp(kw, "update") || !strcasecmp(kw, "delete")) {
			int ti = f.n > 1 ? findtable(m, f.v[1]) : -1;
			if (ti < 0) { snprintf(err, 512, "%s names no declared table '%s'", kw, f.n > 1 ? (char *)f.v[1] : ""); ok = 0; clear(&f, NULL); break; }
			table *t = m->tables.v[ti];
			event *e = calloc(1, sizeof *e);
			e->op = toupper((unsigned char)*kw); e->table = ti; e->line = lineno;
			e->uow = uow ? uow : (uow = lineno); e->ts = ts; e->auth = auth;
			int n = t->ncols * (e->op == 'U' ? 2 : 1);
			e->vals = calloc(n, sizeof(field));
			push(&m->events, e);
			if (f.n - 2 != n) { snprintf(err, 512, "%s of %s needs %d values, has %d", kw, t->name, n, f.n - 2); ok = 0; }
			for (int i = 0; ok && i < n; i++) ok = mkfield(&t->cols[i % t->ncols], f.v[2 + i], &e->vals[i], err) == 0;
			if (!ok) { for (int i = 0; i < n; i++) freefield(&e->vals[i]); memset(e->vals, 0, n * sizeof(field)); }
		} else { snprintf(err, 512, "unknown entry '%s'", kw); ok = 0; }
		clear(&f, NULL);
	}
	free(line); fclose(in);
	if (ok) return m;
	say(msgs, ERROR, "change file %s, line %d: %s", path, lineno, err);
	unref(m);
	return NULL;
}

/* the change file of a call: its own properties first, then the connector's */
typedef struct { vec props; } connector;
static model *loadfor(connector *c, vec *props, vec *msgs) {
	const char *path = getp(props, "_CHANGE_FILE");
	return load(path ? path : getp(c ? &c->props : NULL, "_CHANGE_FILE"), msgs);
}

/* ---- message objects handed to Java ---- */
typedef struct { unsigned char *data; int len, before, after; const char *action; vec fields; } record;
typedef struct {
	char op; int channel; char *table, *ts, *auth; unsigned long long lsn, commit, uow; record *rec[2];
} dmsg;
typedef struct { char *name, *format, *type; int datatype, size, scale, nullable; } fprops;
typedef struct { model *m; int closed; } connection;
typedef struct { model *m; int id, table, pos, inited, closed, inuow; vec sel; long delivered, acked; } channel;

static void freefprops(void *p) { fprops *f = p; free(f->name); free(f->format); free(f->type); free(f); }
static void freerecord(record *r) {
	if (!r) return;
	for (int i = 0; i < r->fields.n; i++) { freefield(r->fields.v[i]); free(r->fields.v[i]); }
	clear(&r->fields, NULL); free(r->data); free(r);
}
static record *mkrecord(channel *ch, field *vals, int before, const char *action) {
	record *r = calloc(1, sizeof *r);
	r->before = before; r->after = !before; r->action = action;
	for (int i = 0; i < ch->sel.n; i++) {
		field *src = &vals[(intptr_t)ch->sel.v[i]], *f = malloc(sizeof *f);
		*f = *src;
		f->data = malloc(src->len + 1); memcpy(f->data, src->data, src->len);
		f->text = src->text ? dup(src->text) : NULL;
		push(&r->fields, f);
		r->data = realloc(r->data, r->len + f->len + 1);
		memcpy(r->data + r->len, f->data, f->len); r->len += f->len;
	}
	return r;
}

/* ---- JNI: properties, string and message lists ---- */
J(jlong, new_1DB2ConnectorProperties) { return (intptr_t)calloc(1, sizeof(vec)); }
J(void, delete_1DB2ConnectorProperties, jlong p) { freestrs(P(vec, p)); }
J(void, DB2ConnectorProperties_1setProperty, OBJ, jstring k, jstring v) {
	char *key = jstr(env, k), *value = jstr(env, v);
	setp(P(vec, self), key, value); free(key); free(value);
}
J(jstring, DB2ConnectorProperties_1getProperty_1_1SWIG_10, OBJ, jstring k) {
	char *key = jstr(env, k);
	jstring r = mkstr(env, getp(P(vec, self), key));
	free(key); return r;
}
J(void, DB2ConnectorProperties_1getAllKeys, OBJ, ARG(keys)) {
	vec *p = P(vec, self);
	for (int i = 0; i + 1 < p->n; i += 2) push(P(vec, keys), dup(p->v[i]));
}
J(jlong, new_1ConnectorStringList_1_1SWIG_10) { return (intptr_t)calloc(1, sizeof(vec)); }
J(void, delete_1ConnectorStringList, jlong p) { freestrs(P(vec, p)); }
J(jlong, ConnectorStringList_1size, OBJ) { return P(vec, self)->n; }
J(jstring, ConnectorStringList_1get, OBJ, jint i) { return mkstr(env, at(env, P(vec, self), i)); }
J(void, ConnectorStringList_1add, OBJ, jstring s) { push(P(vec, self), jstr(env, s)); }

J(jlong, new_1DB2ConnectorMessageList_1_1SWIG_10) { return (intptr_t)calloc(1, sizeof(vec)); }
J(void, delete_1DB2ConnectorMessageList, jlong p) { clear(P(vec, p), freemsg); free(P(vec, p)); }
J(jlong, DB2ConnectorMessageList_1size, OBJ) { return P(vec, self)->n; }
J(jlong, DB2ConnectorMessageList_1get, OBJ, jint i) { return (intptr_t)at(env, P(vec, self), i); }
J(jstring, DB2ConnectorMessage_1getMessage, OBJ) { return mkstr(env, P(cmsg, self)->text); }
J(jint, DB2ConnectorMessage_1getMessageSeverity, OBJ) { return P(cmsg, self)->severity; }

/* ---- JNI: connector and discovery ---- */
J(jlong, new_1DMXCDCConnectorWrapper_1_1SWIG_10) { return (intptr_t)calloc(1, sizeof(connector)); }
J(jlong, new_1DMXCDCConnectorWrapper_1_1SWIG_11, ARG(props)) {
	connector *c = calloc(1, sizeof *c);
	copyp(&c->props, P(vec, props));
	return (intptr_t)c;
}
J(void, delete_1DMXCDCConnectorWrapper, jlong p) { clear(&P(connector, p)->props, free); free(P(connector, p)); }
J(void, DMXCDCConnectorWrapper_1setProperties, OBJ, ARG(props)) { copyp(&P(connector, self)->props, P(vec, props)); }
J(jstring, DMXCDCConnectorWrapper_1getVersion, OBJ) { return mkstr(env, "1.0 (change-file stand-in of ChangeDataCaptureForShare)"); }
J(jstring, DMXCDCConnectorWrapper_1getAPIVersion, OBJ) { return mkstr(env, "1.0"); }
J(jstring, DMXCDCConnectorWrapper_1getLowestSupportedAPIVersion, OBJ) { return mkstr(env, "1.0"); }

static void adddistinct(vec *l, const char *s) {
	for (int i = 0; i < l->n; i++) if (!strcmp(l->v[i], s)) return;
	push(l, dup(s));
}
static vec *findnamed(vec *l, const char *name) {
	for (int i = 0; i < l->n; i++) if (!strcasecmp(((vec *)l->v[i])->v[0], name)) return l->v[i];
	return NULL;
}
/* the agent named by _AGENT, or the first; NULL with an ERROR when there is none */
static vec *agentof(model *m, vec *props, vec *msgs) {
	const char *name = getp(props, "_AGENT");
	vec *a = name ? findnamed(&m->agents, name) : m->agents.n ? m->agents.v[0] : NULL;
	if (!a) say(msgs, ERROR, name ? "agent %s is not in change file %s" : "change file %s names no agent", name ? name : m->path, m->path);
	return a;
}

J(jint, DMXCDCConnectorWrapper_1getDataSources, OBJ, ARG(list), ARG(msgs)) {
	model *m = loadfor(P(connector, self), NULL, P(vec, msgs));
	if (!m) return -1;
	for (int i = 0; i < m->agents.n; i++) adddistinct(P(vec, list), ((vec *)m->agents.v[i])->v[1]);
	unref(m); return 0;
}
J(jint, DMXCDCConnectorWrapper_1getAgentList, OBJ, ARG(props), ARG(list), ARG(msgs)) {
	model *m = loadfor(P(connector, self), P(vec, props), P(vec, msgs));
	if (!m) return -1;
	for (int i = 0; i < m->agents.n; i++) push(P(vec, list), dup(((vec *)m->agents.v[i])->v[0]));
	unref(m); return 0;
}
J(jstring, DMXCDCConnectorWrapper_1getAgentInfo, OBJ, ARG(props), ARG(msgs)) {
	model *m = loadfor(P(connector, self), P(vec, props), P(vec, msgs));
	vec *a = m ? agentof(m, P(vec, props), P(vec, msgs)) : NULL;
	char *info = NULL;
	if (a && asprintf(&info, "agent=%s datasource=%s host=%s port=%s description=%s", (char *)a->v[0], (char *)a->v[1],
			a->n > 2 ? (char *)a->v[2] : "", a->n > 3 ? (char *)a->v[3] : "", a->n > 4 ? (char *)a->v[4] : "") < 0) info = NULL;
	jstring r = mkstr(env, info);
	free(info); unref(m); return r;
}
J(jint, DMXCDCConnectorWrapper_1getPublisherList, OBJ, ARG(props), ARG(list), ARG(msgs)) {
	model *m = loadfor(P(connector, self), P(vec, props), P(vec, msgs));
	vec *a = m && getp(P(vec, props), "_AGENT") ? agentof(m, P(vec, props), P(vec, msgs)) : NULL;
	if (!m || (getp(P(vec, props), "_AGENT") && !a)) return unref(m), -1;
	for (int i = 0; i < m->publishers.n; i++) {
		vec *p = m->publishers.v[i];
		if (!a || !strcasecmp(p->v[1], a->v[0])) push(P(vec, list), dup(p->v[0]));
	}
	unref(m); return 0;
}
J(jint, DMXCDCConnectorWrapper_1getPublisherSourceList, OBJ, ARG(props), ARG(list), ARG(msgs)) {
	model *m = loadfor(P(connector, self), P(vec, props), P(vec, msgs));
	if (!m) return -1;
	const char *name = getp(P(vec, props), "_PUBLISHER");
	if (name && !findnamed(&m->publishers, name)) {
		say(P(vec, msgs), ERROR, "publisher %s is not in change file %s", name, m->path);
		return unref(m), -1;
	}
	for (int i = 0; i < m->publishers.n; i++) {
		vec *p = m->publishers.v[i];
		for (int k = 2; k < p->n && (!name || !strcasecmp(p->v[0], name)); k++) adddistinct(P(vec, list), p->v[k]);
	}
	unref(m); return 0;
}
J(jint, DMXCDCConnectorWrapper_1getCaptureSourceList, OBJ, ARG(props), ARG(list), ARG(msgs)) {
	model *m = loadfor(P(connector, self), P(vec, props), P(vec, msgs));
	if (!m) return -1;
	for (int i = 0; i < m->tables.n; i++) push(P(vec, list), dup(((table *)m->tables.v[i])->name));
	unref(m); return 0;
}

/* ---- JNI: connection ---- */
J(jlong, DMXCDCConnectorWrapper_1getConnection, OBJ, ARG(props), ARG(msgs)) {
	model *m = loadfor(P(connector, self), P(vec, props), P(vec, msgs));
	if (!m) return 0;
	connection *c = calloc(1, sizeof *c);
	c->m = m;
	int commits = 0;
	for (int i = 0; i < m->events.n; i++) commits += ((event *)m->events.v[i])->op == 'C';
	say(P(vec, msgs), INFO, "connected to change file %s: %d tables, %d changes, %d commits", m->path, m->tables.n,
			m->events.n - commits, commits);
	return (intptr_t)c;
}
J(void, delete_1DMXCDCConnectionWrapper, jlong p) { unref(P(connection, p)->m); free(P(connection, p)); }
static int closed(connection *c, vec *msgs) {
	return c->closed ? say(msgs, ERROR, "the connection is closed") : 0;
}
J(jint, DMXCDCConnectionWrapper_1listObjects_1_1SWIG_10, OBJ, ARG(objects), ARG(msgs)) {
	connection *c = P(connection, self);
	if (closed(c, P(vec, msgs))) return -1;
	for (int i = 0; i < c->m->tables.n; i++) setp(P(vec, objects), ((table *)c->m->tables.v[i])->name, "TABLE");
	return 0;
}
static void jsonstr(FILE *o, const char *s) {
	fputc('"', o);
	for (; *s; s++) {
		if (*s == '"' || *s == '\\') fprintf(o, "\\%c", *s);
		else if ((unsigned char)*s < 0x20) fprintf(o, "\\u%04x", *s);
		else fputc(*s, o);
	}
	fputc('"', o);
}
J(jstring, DMXCDCConnectionWrapper_1getMetadataAsJson, OBJ, ARG(msgs)) {
	connection *c = P(connection, self);
	if (closed(c, P(vec, msgs))) return NULL;
	char *buf = NULL; size_t len = 0;
	FILE *o = open_memstream(&buf, &len);
	fprintf(o, "{\"changeFile\":"); jsonstr(o, c->m->path); fprintf(o, ",\"tables\":[");
	for (int i = 0; i < c->m->tables.n; i++) {
		table *t = c->m->tables.v[i];
		fprintf(o, "%s{\"name\":", i ? "," : ""); jsonstr(o, t->name); fprintf(o, ",\"columns\":[");
		for (int k = 0; k < t->ncols; k++) {
			fprintf(o, "%s{\"name\":", k ? "," : ""); jsonstr(o, t->cols[k].name);
			fprintf(o, ",\"type\":"); jsonstr(o, t->cols[k].type);
			fprintf(o, ",\"nullable\":%s}", t->cols[k].nullable ? "true" : "false");
		}
		fprintf(o, "]}");
	}
	fprintf(o, "]}");
	fclose(o);
	jstring r = mkstr(env, buf);
	free(buf); return r;
}
J(jint, DMXCDCConnectionWrapper_1closeConnection, OBJ, ARG(msgs)) {
	connection *c = P(connection, self);
	if (closed(c, P(vec, msgs))) return -1;
	c->closed = 1; return 0;
}
J(jlong, DMXCDCConnectionWrapper_1createInputChannel_1_1SWIG_11, OBJ, jstring name, ARG(msgs)) {
	static int ids;
	connection *c = P(connection, self);
	char *t = jstr(env, name);
	int ti = t ? findtable(c->m, t) : -1;
	if (!closed(c, P(vec, msgs)) && ti < 0) say(P(vec, msgs), ERROR, "table %s is not in change file %s", t ? t : "(null)", c->m->path);
	free(t);
	if (c->closed || ti < 0) return 0;
	channel *ch = calloc(1, sizeof *ch);
	ch->m = c->m; __atomic_add_fetch(&c->m->refs, 1, __ATOMIC_SEQ_CST);
	ch->table = ti; ch->id = __atomic_add_fetch(&ids, 1, __ATOMIC_SEQ_CST);
	return (intptr_t)ch;
}

/* ---- JNI: input channel ---- */
J(jlong, DMXCDCInputChannelWrapper_1SWIGUpcast, jlong p) { return p; }
J(void, delete_1DMXCDCInputChannelWrapper, jlong p) { unref(P(channel, p)->m); clear(&P(channel, p)->sel, NULL); free(P(channel, p)); }
static int usable(channel *ch, vec *msgs, int needinit) {
	table *t = ch->m->tables.v[ch->table];
	if (ch->closed) return say(msgs, ERROR, "the channel on %s is closed", t->name);
	if (needinit && !ch->inited) return say(msgs, ERROR, "initializeIO was not called on the channel on %s", t->name);
	return 0;
}
J(jint, DMXCDCInputChannelWrapper_1getFields_1_1SWIG_10, OBJ, ARG(list), ARG(msgs)) {
	channel *ch = P(channel, self);
	if (usable(ch, P(vec, msgs), 0)) return -1;
	table *t = ch->m->tables.v[ch->table];
	for (int i = 0; i < t->ncols; i++) {
		column *c = &t->cols[i];
		fprops *f = calloc(1, sizeof *f);
		static const int types[] = {[K_PACKED] = T_PACKED, [K_TEXT] = T_TEXT, [K_DATE] = T_DATETIME, [K_TIME] = T_DATETIME, [K_TS] = T_DATETIME, [K_BINARY] = T_BINARY};
		f->datatype = c->kind == K_INT ? (c->size == 8 ? T_INT64 : T_INT) : c->kind == K_FLOAT ? (c->size == 8 ? T_DOUBLE : T_FLOAT) : types[c->kind];
		f->name = dup(c->name); f->type = dup(c->type); f->size = c->size; f->scale = c->scale; f->nullable = c->nullable;
		f->format = dup(c->kind == K_DATE ? "YYYYMMDD" : c->kind == K_TIME ? "HHMMSS" : c->kind == K_TS ? "YYYYMMDDHHMMSSNNNNNN" : "");
		push(P(vec, list), f);
	}
	return 0;
}
J(jint, DMXCDCInputChannelWrapper_1initializeIO_1_1SWIG_10, OBJ, ARG(namelist), ARG(props), ARG(msgs)) {
	channel *ch = P(channel, self);
	if (usable(ch, P(vec, msgs), 0)) return -1;
	table *t = ch->m->tables.v[ch->table];
	vec *names = P(vec, namelist), sel = {0};
	for (int i = 0; i < (names->n ? names->n : t->ncols); i++) {
		int k = names->n ? 0 : i;
		while (names->n && k < t->ncols && strcasecmp(t->cols[k].name, names->v[i])) k++;
		if (k == t->ncols) {
			clear(&sel, NULL);
			return say(P(vec, msgs), ERROR, "column %s is not in table %s", (char *)names->v[i], t->name);
		}
		push(&sel, (void *)(intptr_t)k);
	}
	clear(&ch->sel, NULL); ch->sel = sel; ch->inited = 1;
	return 0;
}
J(jint, DMXCDCInputChannelWrapper_1receiveMessages, OBJ, ARG(list), jint timeout, ARG(msgs)) {
	channel *ch = P(channel, self);
	if (usable(ch, P(vec, msgs), 1)) return -1;
	table *t = ch->m->tables.v[ch->table];
	while (ch->pos < ch->m->events.n) {
		event *e = ch->m->events.v[ch->pos++];
		if (e->op == 'C' ? !ch->inuow : e->table != ch->table) continue;
		dmsg *d = calloc(1, sizeof *d);
		d->op = e->op; d->channel = ch->id; d->table = dup(t->name); d->ts = dup(e->ts); d->auth = dup(e->auth);
		d->lsn = e->line; d->commit = e->commit; d->uow = e->uow;
		if (e->op != 'C') d->rec[0] = mkrecord(ch, e->vals, e->op != 'I', e->op == 'I' ? "I" : e->op == 'D' ? "D" : "UB");
		if (e->op == 'U') d->rec[1] = mkrecord(ch, e->vals + t->ncols, 0, "UA");
		push(P(vec, list), d);
		ch->delivered++;
		ch->inuow = e->op != 'C';
		if (e->op == 'C') break;
	}
	return 0;
}
J(jint, DMXCDCInputChannelWrapper_1acknoledgeMessage, OBJ, ARG(message), ARG(msgs)) {
	channel *ch = P(channel, self);
	dmsg *d = P(dmsg, message);
	if (usable(ch, P(vec, msgs), 1)) return -1;
	if (!d || d->channel != ch->id) return say(P(vec, msgs), ERROR, "the message was not received on this channel");
	ch->acked++;
	return 0;
}
J(jint, DMXCDCInputChannelWrapper_1sendSoftKeepAliveCDCMessage, OBJ, ARG(msgs)) {
	return usable(P(channel, self), P(vec, msgs), 1);
}
J(jint, DMXCDCInputChannelWrapper_1close, OBJ, ARG(msgs)) {
	channel *ch = P(channel, self);
	if (usable(ch, P(vec, msgs), 0)) return -1;
	ch->closed = 1;
	return say(P(vec, msgs), INFO, "closed the channel on %s: %ld messages received, %ld acknowledged",
			((table *)ch->m->tables.v[ch->table])->name, ch->delivered, ch->acked);
}

/* ---- JNI: field properties ---- */
J(jlong, new_1DMXCDCFieldPropertiesList_1_1SWIG_10) { return (intptr_t)calloc(1, sizeof(vec)); }
J(void, delete_1DMXCDCFieldPropertiesList, jlong p) { clear(P(vec, p), freefprops); free(P(vec, p)); }
J(jlong, DMXCDCFieldPropertiesList_1size, OBJ) { return P(vec, self)->n; }
J(jlong, DMXCDCFieldPropertiesList_1get, OBJ, jint i) { return (intptr_t)at(env, P(vec, self), i); }
J(jstring, DMXCDCFieldPropertiesWrapper_1getName, OBJ) { return mkstr(env, P(fprops, self)->name); }
J(jint, DMXCDCFieldPropertiesWrapper_1getType, OBJ) { return P(fprops, self)->datatype; }
J(jint, DMXCDCFieldPropertiesWrapper_1getSize, OBJ) { return P(fprops, self)->size; }
J(jint, DMXCDCFieldPropertiesWrapper_1getScale, OBJ) { return P(fprops, self)->scale; }
J(jboolean, DMXCDCFieldPropertiesWrapper_1isNullable, OBJ) { return P(fprops, self)->nullable; }
J(jint, DMXCDCFieldPropertiesWrapper_1getEncoding, OBJ) { return ENC_ASCII; }
J(jstring, DMXCDCFieldPropertiesWrapper_1getDateTimeFormat, OBJ) { return mkstr(env, P(fprops, self)->format); }
J(jstring, DMXCDCFieldPropertiesWrapper_1getNativeTypeName, OBJ) { return mkstr(env, P(fprops, self)->type); }
J(jint, DMXCDCFieldPropertiesWrapper_1getUsageIndicator, OBJ) { return 0; }

/* ---- JNI: data messages, records, fields ---- */
J(jlong, new_1DMXCDCDataMessageList_1_1SWIG_10) { return (intptr_t)calloc(1, sizeof(vec)); }
J(void, delete_1DMXCDCDataMessageList, jlong p) { clear(P(vec, p), NULL); free(P(vec, p)); } /* Java owns the messages */
J(jlong, DMXCDCDataMessageList_1size, OBJ) { return P(vec, self)->n; }
J(jlong, DMXCDCDataMessageList_1get, OBJ, jint i) { return (intptr_t)at(env, P(vec, self), i); }
J(void, delete_1DMXCDCDataMessage, jlong p) {
	dmsg *d = P(dmsg, p);
	freerecord(d->rec[0]); freerecord(d->rec[1]);
	free(d->table); free(d->ts); free(d->auth); free(d);
}
#define D P(dmsg, self)
J(jboolean, DMXCDCDataMessage_1isRecordMessage, OBJ) { return D->op != 'C'; }
J(jboolean, DMXCDCDataMessage_1isCommitMessage, OBJ) { return D->op == 'C'; }
J(jboolean, DMXCDCDataMessage_1isMetadataMessage, OBJ) { return JNI_FALSE; }
J(jboolean, DMXCDCDataMessage_1isUpdateRecordMessage, OBJ) { return D->op == 'U'; }
J(jboolean, DMXCDCDataMessage_1isInsertRecordMessage, OBJ) { return D->op == 'I'; }
J(jboolean, DMXCDCDataMessage_1isDeleteRecordMessage, OBJ) { return D->op == 'D'; }
J(jboolean, DMXCDCDataMessage_1isDB2ZOSMessage, OBJ) { return JNI_TRUE; }
J(jboolean, DMXCDCDataMessage_1isVSAMMessage, OBJ) { return JNI_FALSE; }
J(jlong, DMXCDCDataMessage_1getFirstRecord, OBJ) { return (intptr_t)D->rec[0]; }
J(jlong, DMXCDCDataMessage_1getSecondRecord, OBJ) { return (intptr_t)D->rec[1]; }
static jstring hex(JNIEnv *env, unsigned long long x, int digits) {
	char s[32];
	snprintf(s, sizeof s, "%0*llX", digits, x);
	return mkstr(env, s);
}
J(jstring, DMXCDCDataMessage_1getLogSequenceNumberInHex, OBJ) { return hex(env, D->lsn, 20); }
J(jstring, DMXCDCDataMessage_1getCommitLogSequenceNumberInHex, OBJ) { return hex(env, D->commit, 20); }
J(jstring, DMXCDCDataMessage_1getUniqueOfWorkHex, OBJ) { return hex(env, D->uow, 12); }
J(jstring, DMXCDCDataMessage_1getTransactionDateTime, OBJ) { return mkstr(env, D->ts); }
J(jstring, DMXCDCDataMessage_1getObjectName, OBJ) { return mkstr(env, D->table); }
J(jstring, DMXCDCDataMessage_1getAuthenticaionId, OBJ) { return mkstr(env, D->auth); }
J(jstring, DMXCDCDataMessage_1getRecordActionIndicator, OBJ, jboolean first) {
	record *r = D->rec[D->op == 'U' && !first ? 1 : 0];
	return mkstr(env, r ? r->action : "");
}
#undef D

#define R P(record, self)
J(jbyteArray, DMXCDCRecordWrapper_1getData, OBJ) { return mkbytes(env, R->data, R->len); }
J(jint, DMXCDCRecordWrapper_1getFieldList, OBJ, ARG(list)) {
	for (int i = 0; i < R->fields.n; i++) push(P(vec, list), R->fields.v[i]);
	return 0;
}
J(jboolean, DMXCDCRecordWrapper_1isBeforeRecordImage, OBJ) { return R->before; }
J(jboolean, DMXCDCRecordWrapper_1isAfterRecordImage, OBJ) { return R->after; }
J(jstring, DMXCDCRecordWrapper_1getRecordActionIndicator, OBJ) { return mkstr(env, R->action); }
#undef R

J(jlong, new_1DMXCDCFieldList_1_1SWIG_10) { return (intptr_t)calloc(1, sizeof(vec)); }
J(void, delete_1DMXCDCFieldList, jlong p) { clear(P(vec, p), NULL); free(P(vec, p)); } /* fields belong to their record */
J(jlong, DMXCDCFieldList_1size, OBJ) { return P(vec, self)->n; }
J(jlong, DMXCDCFieldList_1get, OBJ, jint i) { return (intptr_t)at(env, P(vec, self), i); }

#define F P(field, self)
J(jbyteArray, DMXCDCFieldWrapper_1getData, OBJ) { return mkbytes(env, F->data, F->len); }
J(jint, DMXCDCFieldWrapper_1getDataSize, OBJ) { return F->len; }
J(jstring, DMXCDCFieldWrapper_1getFieldAsText, OBJ) { return F->isnull ? NULL : mkstr(env, F->text); }
J(jint, DMXCDCFieldWrapper_1getCCSID, OBJ) { return F->ccsid; }
J(jboolean, DMXCDCFieldWrapper_1isNull, OBJ) { return F->isnull; }
J(jboolean, DMXCDCFieldWrapper_1isText, OBJ) { return F->kind == K_TEXT; }
J(jboolean, DMXCDCFieldWrapper_1isInteger, OBJ) { return F->kind == K_INT; }
J(jboolean, DMXCDCFieldWrapper_1isFloat, OBJ) { return F->kind == K_FLOAT; }
J(jboolean, DMXCDCFieldWrapper_1isDateTime, OBJ) { return F->kind == K_DATE || F->kind == K_TIME || F->kind == K_TS; }
J(jboolean, DMXCDCFieldWrapper_1isPackedDecimal, OBJ) { return F->kind == K_PACKED; }
J(jboolean, DMXCDCFieldWrapper_1isBinary, OBJ) { return F->kind == K_BINARY; }
#undef F
