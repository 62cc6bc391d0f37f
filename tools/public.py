# Writes public.xml pinning every resource that src/main/res defines to the number R.java gives it,
# and declares the pinned ids (aapt1 refuses a public id that only a layout's @+id creates).
import os, re, sys
rjava, res, out = sys.argv[1:]
pins = {}
for m in re.finditer(r'static final class (\w+) \{(.*?)\n    \}', open(rjava, encoding='utf-8').read(), re.S):
    for f, v in re.findall(r'int (\w+) = (\d+);', m.group(2)):
        pins[(m.group(1), f)] = int(v)
have = set()
tags = {'string': 'string', 'color': 'color', 'style': 'style', 'string-array': 'array',
        'integer-array': 'array', 'array': 'array', 'dimen': 'dimen'}
for d in sorted(os.listdir(res)):
    t = d.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, d))):
        s = open(os.path.join(res, d, f), encoding='utf-8', errors='replace').read() if f.endswith('.xml') else ''
        if t == 'values':
            for tag, name in re.findall(r'<([\w-]+) name="([^"]+)"', s):
                if tag in tags: have.add((tags[tag], name))
            have.update(('id', i) for i in re.findall(r'<item (?:type="id" name="(\w+)"|name="(\w+)" type="id")', s) for i in i if i)
        else:
            have.add((t, f.split('.')[0]))
        have.update(('id', i) for i in re.findall(r'"@\+?id/(\w+)"', s))
rows = []
for (t, name) in sorted(have):
    key = (t, name.replace('.', '_'))
    if key in pins:
        if t == 'id': rows.append('    <item type="id" name="%s"/>' % name)
        rows.append('    <public type="%s" name="%s" id="0x%08x"/>' % (t, name, pins[key]))
os.makedirs(os.path.dirname(out), exist_ok=True)
open(out, 'w', encoding='utf-8').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n' % '\n'.join(rows))
