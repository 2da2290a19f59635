#!/bin/bash
# Test hosts: one network namespace for the phone, holding a veth end named wlan0, and one for the
# stand-in printers, holding the other end (mfp0) with one address per printer. The addresses are
# private and live only inside these two namespaces. Running it again leaves existing hosts as they
# are. Needs root and iproute2.   .ci/netns.sh [up|down]
set -euo pipefail

PHONE_NS=sdm-phone
PRINTER_NS=sdm-printer
PHONE_ADDR=10.211.7.2/24
PRINTER_ADDRS="10.211.7.10/24 10.211.7.11/24 10.211.7.12/24"

if [ "${1:-up}" = down ]; then
    ip netns del "$PHONE_NS" 2>/dev/null || true
    ip netns del "$PRINTER_NS" 2>/dev/null || true
    exit 0
fi

for ns in "$PHONE_NS" "$PRINTER_NS"; do
    ip netns list | grep -qw "$ns" || ip netns add "$ns"
    ip -n "$ns" link set lo up
done
if ! ip -n "$PHONE_NS" link show wlan0 >/dev/null 2>&1; then
    ip -n "$PRINTER_NS" link del mfp0 2>/dev/null || true
    ip -n "$PHONE_NS" link add wlan0 type veth peer name mfp0 netns "$PRINTER_NS"
fi
ip -n "$PHONE_NS" addr replace "$PHONE_ADDR" brd + dev wlan0
for a in $PRINTER_ADDRS; do
    ip -n "$PRINTER_NS" addr replace "$a" brd + dev mfp0
done
ip -n "$PHONE_NS" link set wlan0 up
ip -n "$PRINTER_NS" link set mfp0 up
