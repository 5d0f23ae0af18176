"""Writes a library's R.java: the names of its R.txt with the values the app's R.txt gives."""
import os, sys

pkg, lib_txt, app_txt, out_dir = sys.argv[1:5]
values = {}
for line in open(app_txt):
    kind, cls, name, value = line.rstrip('\n').split(' ', 3)
    values[(cls, name)] = (kind, value)
classes = {}
for line in open(lib_txt):
    parts = line.split(' ', 3)
    if len(parts) == 4 and (parts[1], parts[2]) in values:
        classes.setdefault(parts[1], []).append(parts[2])
lines = ['package %s;' % pkg, 'public final class R {']
for cls, names in sorted(classes.items()):
    lines.append('  public static final class %s {' % cls)
    for name in names:
        kind, value = values[(cls, name)]
        typ = 'int[]' if kind == 'int[]' else 'int'
        lines.append('    public static final %s %s = %s;' % (typ, name, value))
    lines.append('  }')
lines.append('}')
path = os.path.join(out_dir, *pkg.split('.'))
os.makedirs(path, exist_ok=True)
open(os.path.join(path, 'R.java'), 'w').write('\n'.join(lines) + '\n')
