#!/usr/bin/perl
# aapt (v1) has no <macro> resources (aapt2 only; material 1.7+ uses them): replace every @macro/name
# in the given res folders with the macro's value, and drop the <macro> definitions.
use strict; use warnings; use File::Find;
my (%macro, @files);
find(sub { push @files, $File::Find::name if /\.xml$/ }, @ARGV);
for my $f (@files) {
    open my $in, '<', $f or die $!; local $/; my $x = <$in>; close $in;
    $macro{$1} = $2 while $x =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g;
}
exit 0 unless %macro;
for my $f (@files) {
    open my $in, '<', $f or die $!; local $/; my $x = <$in>; close $in;
    my $y = $x;
    $y =~ s/<macro name="[^"]+">[^<]*<\/macro>\s*//g;
    1 while $y =~ s/\@macro\/([A-Za-z0-9_]+)/exists $macro{$1} ? $macro{$1} : die "no macro $1"/ge;
    next if $y eq $x;
    open my $out, '>', $f or die $!; print $out $y; close $out;
}
